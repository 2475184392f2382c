package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Anotar una visita.
 *
 * Toca dos elementos a la vez: el negocio y la visita.
 */
@Serializable
@SerialName("guardar-visita")
data class GuardarVisita(
    override val id: String,
    val negocioId: String,
    val visita: VisitaEntrada,
) : Operacion() {
    /**
     * Returns both the business and visit ids; if they are equal, the set holds one.
     */
    override fun toca(): Set<String> = setOf(negocioId, visita.id)
    override fun describir() = "Anotar una visita"
}
