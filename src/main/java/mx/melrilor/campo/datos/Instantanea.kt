package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Instantánea serializable de negocios, rutas, visitas y recordatorios, con la
 * hora en que se tomó y si es incremental.
 */
@Serializable
data class Instantanea(
    val hora: String,
    val negocios: List<Negocio>,
    val rutas: List<Ruta>,
    val visitas: List<Visita>,
    val recordatorios: List<Recordatorio> = emptyList(),
    val incremental: Boolean = false,
)
