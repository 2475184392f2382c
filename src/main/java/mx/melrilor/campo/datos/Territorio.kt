package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Un territorio = una ciudad/zona con su propio mapa (ver mapaArchivo).
 * esPrincipal marca el territorio principal.
 */
@Serializable
data class Territorio(
    val id: String,            // identificador estable
    val nombre: String,        // etiqueta visible
    val municipio: String,
    val estadoMx: String,
    val lada: String = "443",  // lada telefónica
    val lat: Double,           // centro del mapa
    val lng: Double,
    val zoom: Float = 13f,
    val mapaArchivo: String? = null, // archivo del mapa, si lo hay
    val esPrincipal: Boolean = false,
)
