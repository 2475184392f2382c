package mx.melrilor.campo.ui.negocios

/** Valor por defecto de los elementos de la lista: siempre null. */
internal object SinClave : (Any?) -> Any? {
    /**
     * Ignores the item, so every element gets the same null key.
     */
    override fun invoke(ignorado: Any?): Any? = null
}
