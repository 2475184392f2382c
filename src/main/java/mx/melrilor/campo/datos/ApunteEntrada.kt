/*
 * Serializable note record: an id, its text, and a time kept as a string.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

@Serializable
data class ApunteEntrada(
    val id: String,
    val texto: String,
    val hechoEn: String,
)
