package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Parada recién creada.
 */
@Serializable
data class ParadaNueva(
    val id: String,
    val negocioId: String,
)
