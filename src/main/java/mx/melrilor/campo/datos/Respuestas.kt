/*
 * Serializable record in which every field may be left out when decoding: text fields default to
 * null, and interes defaults to an empty list.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

@Serializable
data class Respuestas(
    val atiende: String? = null,
    val tamano: String? = null,
    val hoyUsan: String? = null,
    val interes: List<String> = emptyList(),
    val nota: String? = null,
)
