package mx.melrilor.campo.ui.negocio

// --- onClick = {} ---------------------------------------------------------
internal object NegocioSinAccion : () -> Unit {
    /**
     * One shared instance, so every unsaved thumbnail gets the same handler.
     */
    override fun invoke() {}
}
