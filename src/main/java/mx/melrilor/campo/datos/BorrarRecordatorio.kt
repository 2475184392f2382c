/*
 * Serializable operation that deletes one reminder, written under the name "borrar-recordatorio".
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Borrar un recordatorio. */
@Serializable
@SerialName("borrar-recordatorio")
data class BorrarRecordatorio(
    override val id: String,
    val recordatorioId: String,
) : Operacion() {
    /**
     * Unlike the business operations, this set holds the reminder's own id, not a negocioId.
     */
    override fun toca(): Set<String> = setOf(recordatorioId)
    override fun describir(): String = "Borrar un recordatorio"
}
