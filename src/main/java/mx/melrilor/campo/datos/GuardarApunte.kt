/*
 * Serializable operation, stored under the name "guardar-apunte", pairing one entry with the id of
 * its business.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Operación: subir un [apunte] del negocio [negocioId]. */
@Serializable
@SerialName("guardar-apunte")
data class GuardarApunte(
    override val id: String,
    val negocioId: String,
    val apunte: ApunteEntrada,
) : Operacion() {
    /**
     * Reports only the business id, never an id taken from the entry itself.
     */
    override fun toca(): Set<String> = setOf(negocioId)
    override fun describir(): String = "Subir un apunte"
}
