package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Crea una ruta y sus paradas en una sola operación. Toca los ids de las DOS cosas: la ruta y
 * cada una de sus paradas.
 */
@Serializable
@SerialName("crear-ruta")
data class CrearRuta(
    override val id: String,
    val ruta: Ruta,
    val paradas: List<ParadaNueva>,
) : Operacion() {
    /**
     * With no paradas this yields only the ruta id; duplicate ids collapse, since this is a set.
     */
    override fun toca() = setOf(ruta.id) + paradas.map { it.id }
    override fun describir() = "Crear la ruta «${ruta.nombre}»"
}
