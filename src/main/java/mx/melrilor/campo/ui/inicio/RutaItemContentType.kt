/*
 * Returns contentType applied to the item at an index; an out-of-range index throws.
 */
package mx.melrilor.campo.ui.inicio

internal class RutaItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
