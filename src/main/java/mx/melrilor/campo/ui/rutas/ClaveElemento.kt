package mx.melrilor.campo.ui.rutas

class ClaveElemento(
    private val clave: (Any?) -> Any?,
    private val elementos: List<*>,
) : (Int) -> Any? {
    /**
     * Index must be within elementos; clave receives the raw element, possibly null.
     */
    override fun invoke(p1: Int): Any? = clave(elementos[p1])
}
