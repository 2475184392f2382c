/*
 * Serializable note text with an optional date that defaults to null.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

@Serializable
data class ApunteParaIa(
    val texto: String,
    val fecha: String? = null,
)
