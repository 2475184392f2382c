/*
 * Serializable reminder tied to a business, convertible into a timed entry.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Recordatorio de un negocio.
 */
@Serializable
data class Recordatorio(
    val id: String,
    val negocioId: String,
    val texto: String,
    val cuando: Long,
    val hecho: Boolean = false,
    val subido: Boolean = false
) {
    /**
     * Maps texto to titulo and hecho to completada; subido is dropped and tipo stays
     * "recordatorio".
     */
    fun aEntrada() = RecordatorioEntrada(id, negocioId, texto, cuando, hecho)
}
