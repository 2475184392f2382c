package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Lo que pide la app para generar un discurso.
 */
@Serializable
data class PedidoDiscurso(
    val negocio: NegocioParaIa,
    val productoId: String? = null,
    val respuestas: Respuestas = Respuestas(),
)
