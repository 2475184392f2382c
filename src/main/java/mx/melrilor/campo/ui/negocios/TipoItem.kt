package mx.melrilor.campo.ui.negocios

import mx.melrilor.campo.datos.Negocio

/**
 * Like ClaveItem, but passes the Pair at indice to contentType.
 */
internal class TipoItem(private val contentType: (Any?) -> Any?, private val items: List<Pair<Negocio, Double>>) : (Int) -> Any? {
    override fun invoke(indice: Int): Any? = contentType(items[indice])
}
