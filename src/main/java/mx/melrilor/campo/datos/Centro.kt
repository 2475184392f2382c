package mx.melrilor.campo.datos

import kotlinx.serialization.Serializable

/** Centro inicial del mapa con su zoom. */
@Serializable
data class Centro(val lat: Double, val lng: Double, val zoom: Float)
