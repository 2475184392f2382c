/*
 * Holds one visit's date, status, result and product as optional text for kotlinx.serialization.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so decoding accepts input that omits it.
 */
@Serializable
data class VisitaParaIa(
    val fecha: String? = null,
    val estado: String? = null,
    val resultado: String? = null,
    val producto: String? = null,
)
