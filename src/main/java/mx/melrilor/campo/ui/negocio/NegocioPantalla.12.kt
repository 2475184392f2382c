package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import mx.melrilor.campo.ui.mapa.MapaLibre
import mx.melrilor.campo.ui.mapa.mostrarMiUbicacion
import mx.melrilor.campo.ui.tema.Nx
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

/**
 * Full-screen picker: the user pans the map under a fixed crosshair, and alElegir receives the
 * camera centre. Closing is left to the caller, because this dialog never dismisses itself after a
 * pick.
 */
@Composable
private fun ElegirPunto(
    inicio: LatLng,
    archivoMapa: String,
    alCerrar: () -> Unit,
    alElegir: (LatLng) -> Unit,
) {
    // Read here because composition locals can't be read inside the non-composable alCargarEstilo
    // callback.
    val context = LocalContext.current
    // Stays null until the style finishes loading, so the confirm button does nothing before then.
    var mapa by remember { mutableStateOf<MapLibreMap?>(null) }

    // Dialog a pantalla completa.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Nx.night)) {
            // The map must fill the same box as the crosshair, or the crosshair and the camera
            // target would be different points.
            MapaLibre(
                modifier = Modifier.fillMaxSize(),
                centro = inicio,
                zoom = 18.0,
                archivoMapa = archivoMapa,
                alCargarEstilo = { m, e ->
                    mapa = m
                    m.mostrarMiUbicacion(context, e)
                },
            )

            // La mira fija marca el centro del mapa.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(26.dp)
                    .border(3.dp, Nx.cyan, CircleShape),
            )
            // Drawn after the ring so the dot sits on top, at the same centre.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(6.dp)
                    .background(Nx.cyan, CircleShape),
            )

            // Las indicaciones van en una franja semitransparente sobre el
            // borde de arriba.
            Text(
                text = "Mueve el mapa hasta que la mira quede en la puerta del negocio",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Nx.night.copy(alpha = 0.85f))
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = Nx.fg,
            )

            // navigationBarsPadding is needed because the full-width dialog can reach under the
            // system navigation bar.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = alCerrar, modifier = Modifier.weight(1f).height(48.dp)) {
                    Text("Cancelar")
                }
                // When the map or its target is null, the tap is ignored and the dialog stays
                // open.
                Button(
                    onClick = {
                        // Toma el centro actual de la cámara, si el mapa ya cargó.
                        mapa?.cameraPosition?.target?.let(alElegir)
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                ) {
                    Text("Usar esta ubicación")
                }
            }

        }
    }
}
