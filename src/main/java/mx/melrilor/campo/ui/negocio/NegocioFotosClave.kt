package mx.melrilor.campo.ui.negocio

// Clave de cada foto, leída por índice.
class NegocioFotosClave(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // The index arrives boxed; non-Number or out-of-range indexes throw.
        return invoke((p1 as Number).toInt())
    }

    fun invoke(i: Int): Any? = key(items[i])
}
