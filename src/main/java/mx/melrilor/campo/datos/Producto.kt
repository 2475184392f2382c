package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Un producto que se vende, con sus datos opcionales.
 */
@Serializable
data class Producto(
    val id: String,
    val nombre: String,
    /** Color de la etiqueta. Opcional. */
    val color: String? = null,
    /** De quien es. Opcional. */
    val titular: String? = null,
    /** Opcional. */
    val descripcion: String? = null,
    /** Opcional. Un link guardado con el producto. */
    val url: String? = null,
    /** Lo que incluye. Opcional y libre. */
    val puntos: List<String> = emptyList(),
)
