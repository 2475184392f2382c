package mx.melrilor.campo.ui.mapa

import android.content.Context
import androidx.compose.runtime.MutableState
import mx.melrilor.campo.datos.ubicacionRapida
import mx.melrilor.campo.ui.CampoViewModel
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

/** Centra el mapa en la última ubicación conocida, o avisa si el GPS aún no tiene lectura. */
suspend fun centrarEnUbicacion(
    context: Context,
    campo: CampoViewModel,
    mapaState: MutableState<MapLibreMap?>,
) {
    // With no reading the user is told to retry and the camera stays put.
    val ubicacion = ubicacionRapida(context)
    if (ubicacion == null) {
        campo.avisar("Aún no hay lectura del GPS; intenta en unos segundos")
        return
    }
    // Target and zoom 16 go in one animated move; if the map is not ready, the user is told so.
    mapaState.value?.animateCamera(
        CameraUpdateFactory.newLatLngZoom(ubicacion, 16.0),
    ) ?: campo.avisar("El mapa aún no está listo; intenta en unos segundos")
}
