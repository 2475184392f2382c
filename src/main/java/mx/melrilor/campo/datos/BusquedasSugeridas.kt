package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Búsquedas sugeridas para un producto.
 */
@Serializable
data class BusquedasSugeridas(
    /** Producto al que corresponden; null si no hay. */
    val productoId: String? = null,
    val textos: List<String>,
)
