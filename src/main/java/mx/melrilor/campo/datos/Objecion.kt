package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Una objeción y cómo responderla. */
@Serializable
data class Objecion(
    val dice: String,
    val respondes: String,
)
