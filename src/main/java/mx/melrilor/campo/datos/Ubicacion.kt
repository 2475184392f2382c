package mx.melrilor.campo.datos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import org.maplibre.android.geometry.LatLng

/** Un punto geográfico con su precisión opcional. */
data class Ubicacion(val lat: Double, val lng: Double, val precision: Double?) {
    /**
     * Built anew on each read, and precision is not carried into the LatLng.
     */
    val latLng get() = LatLng(lat, lng)
}

/** `true` cuando ya se concedió el permiso de ubicación (fina o aproximada). */
fun tienePermisoDeUbicacion(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

/**
 * Obtiene una ubicación *precisa*, no la primera: pide el stream de lecturas
 * y se queda con la de menor error. Devuelve en cuanto alcanza
 * [suficiente] metros o cuando se cumple [maximoMs], con la mejor lectura hasta
 * ese momento (o `null` si no llegó a ninguna o no hay permiso).
 *
 * Llamar con el permiso ya concedido (ver [tienePermisoDeUbicacion]).
 */
suspend fun ubicacionPrecisa(
    context: Context,
    maximoMs: Long = 20_000,
    suficiente: Float = 8f,
    alMejorar: (Ubicacion) -> Unit = {},
): Ubicacion? {
    // requestLocationUpdates needs the permission, so without it this returns null before any
    // request.
    if (!tienePermisoDeUbicacion(context)) return null
    val cliente = LocationServices.getFusedLocationProviderClient(context)
    var mejor: Location? = null
    val lecturas = callbackFlow {
        val llamada = object : LocationCallback() {
            override fun onLocationResult(r: LocationResult) {
                r.locations.forEach { trySend(it) }
            }
        }
        val peticion = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(500L)
            .build()
        // Updates arrive on the main looper, and trySend never blocks it.
        cliente.requestLocationUpdates(peticion, llamada, Looper.getMainLooper())
        // Runs when first() matches or the timeout cancels, so the GPS request never outlives this
        // call.
        awaitClose { cliente.removeLocationUpdates(llamada) }
    }
    // The timeout result is discarded on purpose: on timeout or early stop the best reading so far
    // is still returned, and ending collection closes the flow, which stops the updates.
    withTimeoutOrNull(maximoMs) {
        lecturas
            .onEach { loc ->
                if (mejor == null || (loc.hasAccuracy() &&
                        (!mejor!!.hasAccuracy() || loc.accuracy < mejor!!.accuracy))
                ) {
                    // The first reading is always kept. A reading with accuracy replaces one
                    // without, and a reading without accuracy never replaces a kept one.
                    mejor = loc
                    alMejorar(loc.aUbicacion())
                }
            }
            .first { it.hasAccuracy() && it.accuracy <= suficiente }
    }
    return mejor?.aUbicacion()
}

private fun Location.aUbicacion() = Ubicacion(
    lat = latitude,
    lng = longitude,
    precision = if (hasAccuracy()) accuracy.toDouble() else null,
)

/**
 * Lectura rápida: acepta ~50 m de error y se rinde a los 6 s.
 */
suspend fun ubicacionRapida(context: Context): LatLng? =
    ubicacionPrecisa(context, maximoMs = 6_000, suficiente = 50f)?.latLng
