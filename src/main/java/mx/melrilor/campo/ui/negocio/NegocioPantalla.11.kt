package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.Dato
import mx.melrilor.campo.ui.mexico
import mx.melrilor.campo.ui.mapa.MapaLibre
import mx.melrilor.campo.ui.mapa.coleccion
import mx.melrilor.campo.ui.mapa.poner
import mx.melrilor.campo.ui.mapa.punto
import mx.melrilor.campo.ui.tema.Nx
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

// Sección de ubicación del negocio: mapa con el pin, estado del GPS y sus botones.
@Composable
private fun Ubicacion(model: NegocioViewModel, campo: CampoViewModel) {
    val form = model.form
    val lat = form.lat
    val lng = form.lng
    val territorio = campo.territorioActivo
    val centro = LatLng(territorio.lat, territorio.lng)
    // Territories without their own map file fall back to "morelia".
    val archivo = territorio.mapaArchivo ?: "morelia"

    val mapaRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val estiloRef = remember { mutableStateOf<Style?>(null) }
    val mostrarPin = remember { mutableStateOf(false) }
    // Read during composition so that onCargado setting the style changes the effect key above.
    val estilo = estiloRef.value

    // Cuando hay estilo + coordenadas viva, ponemos el pin y enfocamos.
    LaunchedEffect(estilo, lat, lng) {
        val s = estiloRef.value
        if (s != null && lat != null && lng != null) {
            // Reuses the "pin" id, so each new coordinate replaces the previous point.
            poner(s, "pin", coleccion(listOf(punto(lat, lng))))
            mapaRef.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 17.0))
        }
    }

    Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp))) {
        MapaLibre(
            modifier = Modifier.fillMaxSize(),
            centro = if (lat != null && lng != null) LatLng(lat, lng) else centro,
            zoom = 17.0,
            archivoMapa = archivo,
            capturarOjo = false,
            onCargado = { m, s -> mapaRef.value = m; estiloRef.value = s },
        )
        // Capa táctil: tocar el mapa abre el picker único.
        Box(
            Modifier
                .matchParentSize()
                .clickable(enabled = lat != null) { mostrarPin.value = true },
        )
        if (lat == null) {
            Text(
                "Buscando tu ubicación…",
                modifier = Modifier.align(Alignment.Center).background(Nx.night.copy(alpha = 0.8f)).padding(10.dp),
                color = Nx.soft,
            )
        }
    }

    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            if (lat != null && lng != null) {
                // Six decimals is roughly 0.1 m of latitude. The mexico locale fixes the decimal
                // separator.
                Dato(String.format(mexico, "%.6f, %.6f", lat, lng))
            }
            val estadoGps = when {
                // toInt truncates, so a precision of 12.7 shows as "±12 m".
                model.buscandoGps -> "GPS afinando" + (if (form.precision == null) "…" else " · ±${form.precision.toInt()} m")
                form.precision != null -> "GPS · ±${form.precision.toInt()} m"
                lat != null -> "Acomodada en el mapa"
                else -> "Sin ubicación"
            }
            Text(
                estadoGps,
                style = MaterialTheme.typography.bodySmall,
                color = if (model.buscandoGps) Nx.warn else if ((form.precision ?: 99.0) <= 10) Nx.ok else Nx.soft,
            )
        }
        if (model.buscandoGps) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Nx.cyan, strokeWidth = 2.dp)
            // Stopping is blocked until some position exists, so the user is never left with no
            // location.
            TextButton(onClick = model::dejarDeBuscar, enabled = lat != null) { Text("Dejar de buscar") }
        } else {
            TextButton(onClick = model::fijarConGps) { Text("Fijar con GPS") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Para más precisión, párate frente a la entrada, o acomoda el punto en el mapa.",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = Nx.muted,
        )
        TextButton(onClick = { mostrarPin.value = true }, enabled = lat != null) { Text("Acomodar") }
    }

    // The picker needs both coordinates. If they become null, it hides even while mostrarPin stays
    // true.
    if (mostrarPin.value && lat != null && lng != null) {
        ElegirPunto(
            punto = LatLng(lat, lng),
            archivoMapa = archivo,
            onCerrar = { mostrarPin.value = false },
            onElegir = { nuevo ->
                model.moverPin(nuevo)
                mostrarPin.value = false
            },
        )
    }
}
