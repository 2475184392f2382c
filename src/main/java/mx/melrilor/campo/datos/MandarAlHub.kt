package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// "Mandar al Hub": operación que manda el producto `productoId` del negocio al Hub.
// Solo toca al negocio al que pertenece el producto.
@Serializable
@SerialName("mandar-al-hub")
data class MandarAlHub(
    override val id: String,
    val negocioId: String,
    val nombre: String,
    val productoId: String,
    val resultado: String? = null,
) : Operacion() {
    /**
     * Only the product's own business is affected, so the returned set always holds negocioId
     * alone.
     */
    override fun toca(): Set<String> = setOf(negocioId)
    override fun describir(): String = "Mandar «$nombre» al Hub"
}
