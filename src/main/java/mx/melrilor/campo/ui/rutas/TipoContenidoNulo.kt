package mx.melrilor.campo.ui.rutas

object TipoContenidoNulo : (Any?) -> Any? {
    /**
     * Every element, null or not, gets the same null type.
     */
    override fun invoke(p1: Any?): Any? = null
}
