package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Lo que el servidor manda cuando algo falla. */
@Serializable
data class ErrorRespuesta(val error: String? = null)
