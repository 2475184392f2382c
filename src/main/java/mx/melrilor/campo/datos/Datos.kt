package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Toda la "base de datos" local, serializable. */
@Serializable
data class Datos(
    val config: Config? = null,
    val negocios: List<Negocio> = emptyList(),
    val rutas: List<Ruta> = emptyList(),
    val visitas: List<Visita> = emptyList(),
    /** Cola de operaciones pendientes. */
    val cola: List<Operacion> = emptyList(),
    /** Fecha de la última sincronización. */
    val sincronizado: String? = null,
    /** Recordatorios locales. */
    val recordatorios: List<Recordatorio> = emptyList(),
    /** Caché local de las fichas guardadas, por clave. */
    val fichas: Map<String, FichaGuardada> = emptyMap(),
)
