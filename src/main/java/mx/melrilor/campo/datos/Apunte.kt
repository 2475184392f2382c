package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Apunte del historial: texto con fecha y firma ("por") opcionales. `subido=false`: se hizo en este
 * móvil y aún no se entrega al servidor.
 */
@Serializable
data class Apunte(
    val id: String,
    val texto: String,
    val fecha: String? = null,
    val por: String? = null,
    val subido: Boolean = true,    // false = texto local que aún no alcanza al servidor
)
