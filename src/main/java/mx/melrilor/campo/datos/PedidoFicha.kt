package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Petición de ficha: el negocio, y opcionalmente el producto, los apuntes, las visitas y una foto.
 */
@Serializable
data class PedidoFicha(
    val negocio: NegocioParaIa,
    val productoId: String? = null,
    val apuntes: List<ApunteParaIa> = emptyList(),
    val visitas: List<VisitaParaIa> = emptyList(),
    val foto: String? = null
)
