/*
 * Serializable operation, tagged cambiar-ruta, that sends a CambiosRuta for one route and reports
 * that route's id as the only id it touches.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `cambiar-ruta` · modificar una ruta (renombrar, reordenar, añadir/quitar paradas).
 */
@Serializable
@SerialName("cambiar-ruta")
data class CambiarRuta(
    override val id: String,
    val rutaId: String,
    val cambios: CambiosRuta,
) : Operacion() {
    /**
     * Stop ids inside cambios are left out, so the set always holds exactly one element.
     */
    override fun toca(): Set<String> = setOf(rutaId)
    override fun describir(): String = "Cambiar una ruta"
}
