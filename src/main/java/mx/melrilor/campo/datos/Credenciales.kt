package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/**
 * Lo necesario para entrar: el correo y la contraseña.
 */
@Serializable
data class Credenciales(val correo: String, val password: String)
