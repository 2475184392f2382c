package mx.melrilor.campo.ui.negocio

// Tipo de contenido por defecto de items(): ninguno.
object NegocioFotosSinClave : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
