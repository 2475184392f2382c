package mx.melrilor.campo.ui

import androidx.compose.ui.graphics.Color
import mx.melrilor.campo.ui.tema.Nx

/**
 * Las etapas de un negocio en el embudo. El color es el de cada etapa y es lo
 * que permite leer el mapa de un vistazo.
 */
enum class EstadoNegocio(val id: String, val nombre: String, val color: Color) {
    POR_VISITAR("por_visitar", "Por visitar", Nx.cyan),
    VISITADO("visitado", "Visitado", Nx.sky),
    INTERESADO("interesado", "Interesado", Nx.warn),
    CLIENTE("cliente", "Cliente", Nx.ok),
    DESCARTADO("descartado", "No le interesa", Nx.muted);

    companion object {
        /** Un estado que no entendamos no debe romper la pantalla. */
        fun de(id: String): EstadoNegocio = entries.firstOrNull { it.id == id } ?: POR_VISITAR
    }
}
