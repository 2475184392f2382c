package mx.melrilor.campo.ui.negocio

// Tipo de contenido de cada elemento, leído por índice.
class NegocioParesTipo(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // The index arrives boxed; non-Number or out-of-range indexes throw.
        return invoke((p1 as Number).toInt())
    }

    fun invoke(i: Int): Any? = contentType(items[i])
}
