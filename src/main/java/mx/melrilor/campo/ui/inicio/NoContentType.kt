/*
 * Content-type function that ignores its item and always returns null.
 */
package mx.melrilor.campo.ui.inicio

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
