package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Qué cambios se mandan en un [CambiarRuta]: solo se envían los campos presentes
 * ([orden] la nueva lista de paradas; [agregar] paradas nuevas; [quitar] las que se
 * quitan).
 */
@Serializable
data class CambiosRuta(
    val nombre: String? = null,
    val fecha: String? = null,
    val orden: List<String>? = null,
    val agregar: List<ParadaNueva>? = null,
    val quitar: List<String>? = null,
)
