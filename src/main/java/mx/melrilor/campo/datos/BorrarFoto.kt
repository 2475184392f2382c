/*
 * Serializable operation that removes one photo from a business, written under the name
 * "borrar-foto".
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Borrar una foto de un negocio. */
@Serializable
@SerialName("borrar-foto")
data class BorrarFoto(
    override val id: String,
    val negocioId: String,
    val fotoId: String,
) : Operacion() {
    /**
     * The set holds only negocioId and never fotoId.
     */
    override fun toca(): Set<String> = setOf(negocioId)
    override fun describir(): String = "Borrar una foto"
}
