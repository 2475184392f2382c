/*
 * Holds one product's script as a serializable record with opening, points, questions, objections,
 * closing and WhatsApp text.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Decoding fails if producto, apertura, cierre or whatsapp is missing, while missing lists become
 * empty and a missing enlace becomes null.
 */
@Serializable
data class Discurso(
    val producto: String,
    val apertura: String,
    val puntos: List<String> = emptyList(),
    val preguntas: List<String> = emptyList(),
    val objeciones: List<Objecion> = emptyList(),
    val cierre: String,
    val whatsapp: String,
    val enlace: String? = null,
)
