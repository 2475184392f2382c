package mx.melrilor.campo.ui.negocio

import androidx.compose.runtime.MutableState

// Referencia a salir(): la acción de la flecha de volver del encabezado.
internal class NegocioSalir(
    private val vm: NegocioViewModel,
    private val volver: () -> Unit,
    private val confirmarSalir: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegates to salir() with the view model, back action and exit confirmation flag.
     */
    override fun invoke() = salir(vm, volver, confirmarSalir)
}
