package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** La persona con la sesión abierta; [rol] es p. ej. "agente". */
@Serializable
data class Usuario(
    val id: String,
    val nombre: String,
    val correo: String,
    val rol: String,
)
