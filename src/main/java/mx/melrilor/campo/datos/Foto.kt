package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Registro de foto de un reporte. */
@Serializable
data class Foto(
    val id: String,
    val tipo: String,
    val fecha: String? = null,
    val archivo: String? = null,
    val subida: Boolean = true,
) {
    /** Las notas de audio y los videos no cuentan como imagen. */
    val esImagen: Boolean get() = tipo != "audio" && tipo != "video"
}
