package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Operaciones de la cola de escritura local.
 *
 * Codificadas con kotlinx.serialization como clase sellada polimórfica; las
 * subclases concretas viven en este mismo paquete.
 */
@Serializable
sealed class Operacion {
    /**
     * Each subclass supplies its own id; coalescing compares the saved entity's id instead.
     */
    abstract val id: String

    /** Lo que afecta esta operación. */
    abstract fun toca(): Set<String>

    /** Descripción legible de la operación. */
    abstract fun describir(): String
}
