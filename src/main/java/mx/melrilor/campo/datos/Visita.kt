package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Una visita a un negocio. */
@Serializable
data class Visita(
    val id: String,
    val negocioId: String,
    val rutaId: String? = null,
    val orden: Int? = null,
    val estado: String = "pendiente",
    val resultado: String? = null,
    val productoId: String? = null,
    val hechaEn: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val precision: Double? = null,
    val por: String? = null,
)
