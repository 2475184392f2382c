/*
 * Holds a position as latitude and longitude, read in degrees by the route distance code.
 */
package mx.melrilor.campo.rutas

data class Punto(
    val lat: Double,
    val lng: Double,
)
