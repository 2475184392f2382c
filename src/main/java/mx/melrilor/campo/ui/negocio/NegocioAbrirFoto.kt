package mx.melrilor.campo.ui.negocio

import androidx.compose.runtime.MutableState

import mx.melrilor.campo.datos.Foto

// Al tocar una miniatura, abre el visor con esa foto.
internal class NegocioAbrirFoto(private val foto: Foto, private val fotoAbierta: MutableState<Foto?>) : () -> Unit {
    /**
     * Writing the state recomposes readers of fotoAbierta with this photo.
     */
    override fun invoke() { fotoAbierta.value = foto }
}
