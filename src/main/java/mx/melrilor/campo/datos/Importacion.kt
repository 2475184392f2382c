package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Resultado de una importación: cuántos negocios se encontraron, cuántos
 * son nuevos y cuántos se actualizaron.
 */
@Serializable
data class Importacion(
    val encontrados: Int,
    val nuevos: Int,
    val actualizados: Int,
)
