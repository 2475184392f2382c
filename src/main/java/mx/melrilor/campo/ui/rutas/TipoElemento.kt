package mx.melrilor.campo.ui.rutas

class TipoElemento(
    private val tipoDe: (Any?) -> Any?,
    private val elementos: List<*>,
) : (Int) -> Any? {
    /**
     * Index must be within elementos; tipoDe receives the raw element, possibly null.
     */
    override fun invoke(p1: Int): Any? = tipoDe(elementos[p1])
}
