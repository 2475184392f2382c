package mx.melrilor.campo.ui.negocio

import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel

/**
 * Deletion is keyed by both the negocio id and the foto id.
 */
private suspend fun eliminarFoto(campo: CampoViewModel, negocio: Negocio, foto: Foto) {
    campo.repo.borrarFoto(negocio.id, foto.id)
}
