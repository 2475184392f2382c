package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Entrada con hora asociada a un negocio; por defecto de tipo "recordatorio".
 */
@Serializable
data class RecordatorioEntrada(
    val id: String,
    val negocioId: String,
    val titulo: String,
    val cuando: Long,
    val completada: Boolean = false,
    val tipo: String = "recordatorio"
)
