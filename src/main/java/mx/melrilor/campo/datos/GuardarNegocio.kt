/*
 * Serializable operation, stored under the name "guardar-negocio", carrying one business entry to
 * save.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Operación: guardar un [negocio]. */
@Serializable
@SerialName("guardar-negocio")
data class GuardarNegocio(
    override val id: String,
    val negocio: NegocioEntrada,
) : Operacion() {
    override fun toca(): Set<String> = setOf(negocio.id)
    /**
     * The label embeds the business name between guillemets.
     */
    override fun describir(): String = "Guardar «${negocio.nombre}»"
}
