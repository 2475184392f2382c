package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Borrar una ruta. Toca solo la ruta indicada por [rutaId].
 */
@Serializable
@SerialName("borrar-ruta")
data class BorrarRuta(
    override val id: String,
    val rutaId: String,
    /** Nombre de la ruta al momento de borrar — para describir. */
    val nombre: String,
) : Operacion() {

    /**
     * Only the deleted route's id, so no other entity counts as touched.
     */
    override fun toca(): Set<String> = setOf(rutaId)

    /**
     * Uses the stored name, so it works without looking up the route.
     */
    override fun describir(): String = "Borrar la ruta «$nombre»"
}
