/*
 * Returns the key function's result for the item at an index.
 */
package mx.melrilor.campo.ui.inicio

internal class RutaItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
