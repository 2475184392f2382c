package mx.melrilor.campo.ui.negocios

import mx.melrilor.campo.datos.Negocio

/** Clave del elemento en la posición dada. */
internal class ClaveItem(private val key: (Any?) -> Any?, private val items: List<Pair<Negocio, Double>>) : (Int) -> Any? {
    /**
     * Throws if indice is outside items; key receives the whole Pair.
     */
    override fun invoke(indice: Int): Any? = key(items[indice])
}
