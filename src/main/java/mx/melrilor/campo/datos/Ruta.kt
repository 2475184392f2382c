/*
 * Serializable record holding a route's id, name and date, all as plain strings.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

@Serializable
data class Ruta(val id: String, val nombre: String, val fecha: String)
