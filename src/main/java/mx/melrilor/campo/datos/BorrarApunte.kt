/*
 * Serializable Operacion subtype, written under the "borrar-apunte" serial name, that identifies a
 * note by negocioId and apunteId.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Operación: borra un apunte. */
@Serializable
@SerialName("borrar-apunte")
data class BorrarApunte(
    override val id: String,
    val negocioId: String,
    val apunteId: String,
) : Operacion() {
    /**
     * Reports only negocioId as touched, never apunteId.
     */
    override fun toca(): Set<String> = setOf(negocioId)

    override fun describir(): String = "Borrar un apunte"
}
