package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Operación de la cola: subir una foto tomada de un negocio.
 */
@Serializable
@SerialName("subir-foto")
data class SubirFoto(
    override val id: String,
    val negocioId: String,
    val fotoId: String,
    val tipo: String,
    val archivo: String,
    val tomadaEn: String,
) : Operacion() {
    /**
     * Only the business id is returned; the photo id stays out of this set.
     */
    override fun toca() = setOf(negocioId)
    override fun describir() = "Subir una foto"
}
