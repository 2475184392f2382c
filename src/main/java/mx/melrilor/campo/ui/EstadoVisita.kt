/*
 * Lists the four visit states, each with a stored id, a label and a color, and turns a stored id
 * back into its state.
 */
package mx.melrilor.campo.ui

import androidx.compose.ui.graphics.Color
import mx.melrilor.campo.ui.tema.Nx

/** Los estados de una visita: pendiente, hecha, no_estaba, cancelada. */
enum class EstadoVisita(val id: String, val nombre: String, val color: Color) {
    PENDIENTE("pendiente", "Pendiente", Nx.soft),
    HECHA("hecha", "Visitado", Nx.ok),
    NO_ESTABA("no_estaba", "No estaba", Nx.warn),
    CANCELADA("cancelada", "Cancelada", Nx.muted);

    companion object {
        /**
         * Any id that matches no entry, including an empty one, yields PENDIENTE instead of
         * throwing.
         */
        fun de(id: String): EstadoVisita = entries.firstOrNull { it.id == id } ?: PENDIENTE
    }
}
