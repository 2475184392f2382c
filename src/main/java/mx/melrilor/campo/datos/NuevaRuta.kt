package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Una ruta nueva con su nombre, su fecha y sus paradas. */
@Serializable
data class NuevaRuta(
    val id: String,
    val nombre: String,
    val fecha: String,
    val paradas: List<ParadaNueva>,
)
