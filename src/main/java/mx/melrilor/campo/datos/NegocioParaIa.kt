package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Datos de un negocio que se usan como contexto para la IA. */
@Serializable
data class NegocioParaIa(
    val nombre: String,
    val tipo: String? = null,
    val giro: String? = null,
    val actividad: String? = null,
    val personal: String? = null,
    val notas: String? = null,
)
