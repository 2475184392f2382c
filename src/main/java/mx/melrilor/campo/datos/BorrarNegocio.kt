/*
 * Serializable operation that deletes a whole business, written under the name "borrar-negocio".
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Borrar un negocio. */
@Serializable
@SerialName("borrar-negocio")
data class BorrarNegocio(
    override val id: String,
    val negocioId: String,
    val nombre: String,
) : Operacion() {
    override fun toca(): Set<String> = setOf(negocioId)
    /**
     * The text is built from the nombre stored in the operation, wrapped in «».
     */
    override fun describir(): String = "Borrar «$nombre»"
}
