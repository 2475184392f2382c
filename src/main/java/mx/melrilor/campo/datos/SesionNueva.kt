/*
 * Serializable session payload; Sesion.guardar persists its token and usuario.correo but does not
 * store expira.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

@Serializable
data class SesionNueva(val token: String, val expira: String, val usuario: Usuario)
