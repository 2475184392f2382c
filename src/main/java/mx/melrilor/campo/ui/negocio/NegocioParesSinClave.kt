package mx.melrilor.campo.ui.negocio

// Tipo de contenido por defecto de items(): ninguno.
object NegocioParesSinClave : (Any?) -> Any? {
    /**
     * Returns null for every element, so all share one type.
     */
    override fun invoke(p1: Any?): Any? = null
}
