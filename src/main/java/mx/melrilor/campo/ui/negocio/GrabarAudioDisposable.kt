package mx.melrilor.campo.ui.negocio

import androidx.compose.runtime.DisposableEffectResult

import mx.melrilor.campo.datos.Grabadora

/**
 * Returned from a DisposableEffect so leaving composition drops an unfinished recording.
 */
private class GrabarAudioDisposable(private val grabadora: Grabadora) : DisposableEffectResult {
    override fun dispose() {
        // Si la pantalla se cerró con una grabación en curso, bótala.
        if (grabadora.grabando) grabadora.cancelar()
    }
}
