package mx.melrilor.campo.datos

import org.maplibre.android.geometry.LatLng

/** Un punto geográfico con su precisión opcional. */
data class Ubicacion(val lat: Double, val lng: Double, val precision: Double?) {
    /**
     * Built anew on each read, and precision is not carried into the LatLng.
     */
    val latLng get() = LatLng(lat, lng)
}
