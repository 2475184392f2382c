package mx.melrilor.campo.ui.negocio

import java.io.File

import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel

/**
 * Attaches the recorded file to this negocio as media of type "audio".
 */
private suspend fun guardarAudio(campo: CampoViewModel, negocio: Negocio, archivo: File) {
    campo.repo.agregarMedio(negocio.id, archivo, "audio")
}
