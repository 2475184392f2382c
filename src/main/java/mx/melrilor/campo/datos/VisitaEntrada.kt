/*
 * Holds one visit record for serialization; only id and estado are required, the rest default to
 * empty or null.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding.
 */
@Serializable
data class VisitaEntrada(
    val id: String,
    val estado: String,
    val resultado: String = "",
    val productoId: String? = null,
    val negocioEstado: String? = null,
    val hechaEn: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val precision: Double? = null,
)
