/*
 * Renders the screen for one day's route: a top bar with a menu, a map, a progress bar, a card for
 * the next stop, the ordered list of stops, and dialogs to note a visit, rename the route or
 * delete it. Stops come from joining campo.paradas(id) with campo.negocio, and the first pending
 * stop becomes the next one. Reads come from CampoViewModel, while every change goes through a
 * RutaViewModel built for this route id. Local flags decide which menu or dialog is open.
 * MapaDeRuta draws the stops once the map style has loaded, and FilaParada draws each row.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.EstadoVisita
import mx.melrilor.campo.ui.Etiqueta
import mx.melrilor.campo.ui.FotoNegocio
import mx.melrilor.campo.ui.IndicadorSync
import mx.melrilor.campo.ui.SinDatos
import mx.melrilor.campo.ui.fechaLarga
import mx.melrilor.campo.ui.mapa.MapaLibre
import mx.melrilor.campo.ui.mapa.coleccion
import mx.melrilor.campo.ui.mapa.hex
import mx.melrilor.campo.ui.mapa.linea
import mx.melrilor.campo.ui.mapa.mostrarMiUbicacion
import mx.melrilor.campo.ui.mapa.poner
import mx.melrilor.campo.ui.mapa.punto
import mx.melrilor.campo.ui.tema.Nx
import mx.melrilor.campo.ui.visita.VisitaHoja
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/** Una parada: la visita (ejecución) + su negocio (catálogo). */
private typealias Parada = Pair<Visita, Negocio>

/**
 * A visit counts as pending only when its estado equals the PENDIENTE id. This one test picks the
 * next stop, drives the visited count, and decides whether a row offers the note and remove
 * buttons.
 */
internal val Visita.pendiente get() = estado == EstadoVisita.PENDIENTE.id

/** El recorrido de un día: negocios en orden, mapa y la siguiente parada pendiente. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RutaPantalla(
    campo: CampoViewModel,
    id: String,
    abrirNegocio: (String) -> Unit,
    volver: () -> Unit,
) {
    val context = LocalContext.current
    // Without an explicit key, viewModel returns the instance already stored in the current owner.
    // The factory, and with it this id, is used only the first time it is created there.
    val vm: RutaViewModel = viewModel { RutaViewModel(context.app, id) }
    // This is null when the id is not among the loaded routes. In that case the body shows the "no
    // longer exists" message, and both the overflow menu and the rename dialog are skipped.
    val ruta = campo.datos.rutas.firstOrNull { it.id == id }
    // Only the on-foot choice is saveable, so it survives recreation. The menu, dialog and
    // selected-stop flags are plain remember and reset.
    var aPie by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var aAnotar by remember { mutableStateOf<Parada?>(null) }
    var aBorrar by remember { mutableStateOf(false) }
    var aRenombrar by remember { mutableStateOf(false) }

    // Visits whose negocio cannot be found are dropped, so paradas can be shorter than the route's
    // visit list. The remaining stops keep the order campo.paradas returns.
    val paradas: List<Parada> =
        campo.paradas(id).mapNotNull { v -> campo.negocio(v.negocioId)?.let { v to it } }
    val pendientes = paradas.filter { it.first.pendiente }
    // The next stop is the first pending one in list order, not the nearest. Every non-pending
    // state counts as done: with 5 stops and 2 pending, hechos is 3.
    val siguiente = pendientes.firstOrNull()
    val hechos = paradas.size - pendientes.size

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(ruta?.nombre ?: "Ruta", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        ruta?.let { Text(fechaLarga(it.fecha), style = MaterialTheme.typography.labelMedium, color = Nx.soft) }
                    }
                },
                navigationIcon = { IconButton(onClick = volver, content = BloquesRutaPantalla.iconoRegresar) },
                actions = {
                    IndicadorSync(campo)
                    if (ruta != null) Box {
                        // The menu's open state lives in the local menu flag. Every item closes
                        // the menu first and then runs its action.
                        IconButton(onClick = { menu = true }, content = BloquesRutaPantalla.iconoMasOpciones)
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(
                                text = BloquesRutaPantalla.textoOrdenarPendientes,
                                leadingIcon = BloquesRutaPantalla.iconoOrdenar,
                                onClick = { menu = false; vm.ordenarPendientes(paradas) },
                            )
                            // The label names the mode you would switch to. The current aPie value
                            // is passed to both the single-stop navigation and the full-route
                            // launch.
                            DropdownMenuItem(
                                text = { Text(if (aPie) "Voy en vehículo" else "Voy a pie") },
                                leadingIcon = { Icon(if (aPie) Icons.Default.DirectionsCar else Icons.AutoMirrored.Filled.DirectionsWalk, null) },
                                onClick = { menu = false; aPie = !aPie },
                            )
                            DropdownMenuItem(
                                text = BloquesRutaPantalla.textoCambiarNombreFecha,
                                leadingIcon = BloquesRutaPantalla.iconoEditar,
                                onClick = { menu = false; aRenombrar = true },
                            )
                            DropdownMenuItem(
                                text = BloquesRutaPantalla.textoBorrarRuta,
                                leadingIcon = BloquesRutaPantalla.iconoBorrar,
                                onClick = { menu = false; aBorrar = true },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Nx.night),
            )
        },
    ) { relleno ->
        if (ruta == null) {
            // Returning from the Scaffold content skips the map and list. The dialogs below still
            // run afterwards.
            SinDatos("Esta ruta ya no existe.", Modifier.padding(relleno), "Regresar", volver)
            return@Scaffold
        }
        // The map has a fixed height, the progress bar and card take their natural size, and the
        // list gets whatever height is left through weight(1f).
        Column(Modifier.padding(relleno).fillMaxSize()) {
            MapaDeRuta(paradas, campo)

            // Progreso
            Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                // Example: 3 of 5 visited gives the text "3 de 5" and a bar at 0.6. The empty
                // check below avoids dividing by zero when no stop could be joined to its negocio.
                Text("$hechos de ${paradas.size} visitados", style = MaterialTheme.typography.labelMedium, color = Nx.soft)
                LinearProgressIndicator(
                    progress = { if (paradas.isEmpty()) 0f else hechos.toFloat() / paradas.size },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = Nx.ok,
                    trackColor = Nx.line,
                )
            }

            // Tarjeta "siguiente"
            if (siguiente != null) {
                val (visita, negocio) = siguiente
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = Nx.panel2),
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // A null orden leaves only the label and separator, with no number after
                        // them.
                        Text("SIGUIENTE · ${visita.orden ?: ""}", style = MaterialTheme.typography.labelMedium, color = Nx.cyan)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            FotoNegocio(negocio.portada, tam = 48.dp)
                            // Only the name and description column opens the negocio; the photo
                            // does not. The call button shows only when a phone number exists.
                            Column(Modifier.weight(1f).padding(start = 12.dp).clickable { abrirNegocio(negocio.id) }) {
                                Text(negocio.nombre, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    listOfNotNull(negocio.giro, negocio.direccion).joinToString(" · "),
                                    style = MaterialTheme.typography.bodySmall, color = Nx.soft, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                            negocio.telefono?.let { tel ->
                                IconButton(onClick = { Abrir.llamar(context, tel) }, content = BloquesRutaPantalla.iconoLlamar)
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = { Abrir.navegar(context, negocio.punto, aPie) }, modifier = Modifier.weight(1f), content = BloquesRutaPantalla.botonNavegar)
                            // Setting aAnotar opens the visit sheet further down for this stop.
                            // Saving or closing that sheet clears it again.
                            Button(onClick = { aAnotar = siguiente }, modifier = Modifier.weight(1f), content = BloquesRutaPantalla.botonAnotarVisita)
                        }
                        // Solo hace falta la ruta completa con 2+ paradas pendientes
                        if (pendientes.size > 1) {
                            // All pending points go in list order, so the external route follows
                            // the same order as the list on screen.
                            TextButton(onClick = { Abrir.rutaCompleta(context, pendientes.map { it.second.punto }, aPie) }, content = BloquesRutaPantalla.botonAbrirMaps)
                        }
                    }
                }
            } else if (paradas.isNotEmpty()) {
                // This appears only when nothing is pending and at least one stop exists. An empty
                // route shows neither the card nor this message.
                Text(
                    "¡Ruta terminada! Visitaste todos los negocios.",
                    style = MaterialTheme.typography.titleSmall,
                    color = Nx.ok,
                    modifier = Modifier.padding(16.dp),
                )
            }

            // Lista de paradas en orden
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), modifier = Modifier.weight(1f)) {
                // Rows are keyed by visit id, so a row keeps its identity when the order changes
                // or a stop is removed.
                items(paradas, key = { it.first.id }) { parada ->
                    FilaParada(
                        visita = parada.first,
                        negocio = parada.second,
                        abrir = { abrirNegocio(parada.second.id) },
                        anotar = { aAnotar = parada },
                        quitar = { vm.quitar(parada.first.id) },
                    )
                    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Nx.line)
                }
            }
        }
    }

    // Hoja de visita
    aAnotar?.let { (visita, negocio) ->
        VisitaHoja(
            negocio = negocio,
            productos = campo.config.productos,
            enLinea = campo.enLinea,
            alCerrar = { aAnotar = null },
            alGuardar = { estado, resultado, productoId, negocioEstado, alHub ->
                vm.registrar(visita, estado, resultado, productoId, negocioEstado, alHub)
                aAnotar = null
                campo.avisar(if (campo.enLinea) "Visita anotada" else "Visita guardada en el teléfono; sube cuando haya señal")
            },
        )
    }

    // The visit sheet above is shown whenever aAnotar is set. This rename dialog also needs the
    // route to exist.
    if (aRenombrar && ruta != null) {
        // These remember calls sit inside the if, so their state is dropped when the dialog
        // closes. Each time it reopens, the fields start again from the route's current name and
        // date.
        var nombre by remember { mutableStateOf(ruta.nombre) }
        var fecha by remember { mutableStateOf(ruta.fecha) }
        AlertDialog(
            onDismissRequest = { aRenombrar = false },
            title = BloquesRutaPantalla.textoCambiarRuta,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedTextField(nombre, { nombre = it }, singleLine = true, label = BloquesRutaPantalla.etiquetaNombre)
                    // Save is enabled only when the name is not blank and the trimmed date has the
                    // digit shape 4-2-2 with hyphens. Only that shape is checked, not whether the
                    // month or day exist. Both values are trimmed before they reach renombrar.
                    OutlinedTextField(fecha, { fecha = it }, singleLine = true, label = BloquesRutaPantalla.etiquetaFecha)
                }
            },
            confirmButton = {
                TextButton(onClick = { vm.renombrar(nombre.trim(), fecha.trim()); aRenombrar = false },
                    enabled = nombre.isNotBlank() && fecha.trim().matches(Regex("\\d{4}-\\d{2}-\\d{2}")), content = BloquesRutaPantalla.botonGuardar) },
            dismissButton = { TextButton(onClick = { aRenombrar = false }, content = BloquesRutaPantalla.botonCancelarEdicion) },
        )
    }

    // The flag is cleared before borrar runs. volver is handed to the view model, which decides
    // when to call it.
    if (aBorrar) {
        AlertDialog(
            onDismissRequest = { aBorrar = false },
            title = BloquesRutaPantalla.textoConfirmarBorrar,
            text = { Text("Se borrarán la ruta y las visitas anotadas. No se puede deshacer.") },
            confirmButton = {
                TextButton(onClick = { aBorrar = false; vm.borrar(volver) }, content = BloquesRutaPantalla.botonBorrar)
            },
            dismissButton = { TextButton(onClick = { aBorrar = false }, content = BloquesRutaPantalla.botonCancelarBorrar) },
        )
    }
}

@Composable
private fun FilaParada(visita: Visita, negocio: Negocio, abrir: () -> Unit, anotar: () -> Unit, quitar: () -> Unit) {
    // The stored state id is mapped once to its color and label, which are used both by the
    // numbered circle and by the tag.
    val estado = EstadoVisita.de(visita.estado)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clickable(onClick = abrir).padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
    ) {
        // The circle is filled with the state color and shows the visit order, or stays blank when
        // orden is null.
        Box(Modifier.size(28.dp).background(estado.color, CircleShape), contentAlignment = Alignment.Center) {
            Text(visita.orden?.toString() ?: "", style = MaterialTheme.typography.labelMedium, color = Nx.night)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(negocio.nombre, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Etiqueta(estado.nombre, estado.color)
                visita.resultado?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Nx.soft, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 8.dp)) }
            }
        }
        // Noting a visit and removing a stop from the route are offered only while the visit is
        // pending. Rows that are already visited show just their state and result.
        if (visita.pendiente) TextButton(onClick = anotar, content = BloquesRutaPantalla.botonAnotar)
        if (visita.pendiente) IconButton(onClick = quitar, content = BloquesRutaPantalla.iconoQuitarDeRuta)
    }
}

/** Mapa MapLibre del trazo (línea) + paradas numeradas. */
@Composable
private fun MapaDeRuta(paradas: List<Parada>, campo: CampoViewModel) {
    val context = LocalContext.current
    val territorio = campo.territorioActivo
    val centro = LatLng(territorio.lat, territorio.lng)
    // The map opens centered on the active territory. When that territory names no map file, the
    // "morelia" file is used.
    val archivo = territorio.mapaArchivo ?: "morelia"
    // These hold the map and style handed over by alListo. Both effects below key on them, so they
    // run again once these become non-null.
    val mapaRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val styleRef = remember { mutableStateOf<Style?>(null) }

    // Points keep the list order, so the line joins the stops in the order they are visited.
    val puntos = paradas.map { (_, n) -> LatLng(n.lat, n.lng) }
    // 48 dp is converted to pixels because newLatLngBounds takes its padding in pixels.
    val padding = (48 * context.resources.displayMetrics.density).toInt()

    // Pinta trazo + paradas cuando el mapa carga o cambian las paradas.
    LaunchedEffect(styleRef.value, paradas) {
        // Nothing is drawn until the style has loaded. After that, the effect runs again whenever
        // the list of stops changes.
        val style = styleRef.value ?: return@LaunchedEffect
        // A line needs at least two points. With fewer, an empty collection is put into "trazo"
        // instead.
        poner(
            style, "trazo",
            coleccion(if (puntos.size > 1) listOf(linea(puntos)) else emptyList()),
        )
        // Each stop becomes a point with two properties: orden, which is 0 when null, and the hex
        // color of its state.
        val features = paradas.map { (visita, negocio) ->
            punto(
                negocio.lat, negocio.lng,
                mapOf(
                    "orden" to (visita.orden ?: 0),
                    "color" to hex(EstadoVisita.de(visita.estado).color),
                ),
            )
        }
        poner(style, "paradas", coleccion(features))
    }

    // This effect is keyed on the number of points, not on the points themselves. The camera
    // refits when a stop is added or removed, but not when stops are only reordered.
    LaunchedEffect(mapaRef.value, puntos.size) {
        val mapa = mapaRef.value ?: return@LaunchedEffect
        if (puntos.isNotEmpty()) {
            // A single stop is shown at zoom 16, and several stops are fitted inside the padded
            // bounds. With no stops, the camera stays at the territory center.
            if (puntos.size == 1) {
                mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(puntos[0], 16.0))
            } else {
                mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(puntos).build(), padding))
            }
        }
    }

    // alListo fills both refs, which starts the drawing and camera effects, and turns on the
    // user's location layer.
    MapaLibre(
        modifier = Modifier.fillMaxWidth().height(240.dp),
        centro = centro,
        archivoMapa = archivo,
        alListo = { mapa, style ->
            mapaRef.value = mapa
            styleRef.value = style
            mapa.mostrarMiUbicacion(context, style)
        },
    )
}
