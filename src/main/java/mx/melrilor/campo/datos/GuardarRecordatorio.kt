/*
 * Serializable operation, stored under the name "guardar-recordatorio", carrying one reminder to
 * save.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Operación: guardar un [recordatorio]. */
@Serializable
@SerialName("guardar-recordatorio")
data class GuardarRecordatorio(
    override val id: String,
    val recordatorio: Recordatorio,
) : Operacion() {
    /**
     * Reports the reminder's own id as the set's single element.
     */
    override fun toca(): Set<String> = setOf(recordatorio.id)
    override fun describir(): String = "Guardar recordatorio «${recordatorio.texto}»"
}
