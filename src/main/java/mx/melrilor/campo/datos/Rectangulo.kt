/*
 * Serializable value holding four Double edges: sur, oeste, norte and este.
 */
package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

@Serializable
data class Rectangulo(val sur: Double, val oeste: Double, val norte: Double, val este: Double)
