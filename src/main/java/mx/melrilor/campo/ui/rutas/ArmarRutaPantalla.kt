/*
 * Turns the businesses in the shared cart into an ordered route that the user can name, date,
 * reorder, trim and save. It creates an ArmarRutaViewModel from the cart and lists its stops with
 * straight-line distances for each leg and for the whole route. The cart in CampoViewModel and the
 * view model's stop list are edited together, so removing a stop touches both. Saving clears the
 * cart before passing the new id to alGuardar. A date dialog converts between LocalDate and the
 * picker's milliseconds in UTC, and two helpers build a default route name and a Punto for a
 * business.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.rutas.distancia
import mx.melrilor.campo.rutas.recorrido
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.SinDatos
import mx.melrilor.campo.ui.fechaLarga
import mx.melrilor.campo.ui.mexico
import mx.melrilor.campo.ui.metros
import mx.melrilor.campo.ui.tema.Nx

/**
 * Builds a Spanish route name from a date: the day number without padding, the literal quoted
 * "de", and the full month name in the mexico locale, so a date on the fifth gives "Ruta del 5 de
 * " followed by the month name.
 */
fun nombrePara(fecha: LocalDate) =
    "Ruta del ${fecha.format(DateTimeFormatter.ofPattern("d 'de' MMMM", mexico))}"

/**
 * Gives a business's coordinates as the Punto type that distancia and recorrido take, creating a
 * new Punto on each read.
 */
val Negocio.punto: Punto
    get() = Punto(lat, lng)


@Composable
fun ArmarRutaPantalla(campo: CampoViewModel, volver: () -> Unit, alGuardar: (String) -> Unit) {
    val context = LocalContext.current
    // The initializer runs only when no ArmarRutaViewModel exists yet for this owner, so the stops
    // are read from the cart once. Any cart id that campo.negocio cannot resolve is dropped by
    // mapNotNull. After that, cart changes reach this list only through the remove button below.
    val armar: ArmarRutaViewModel = viewModel(initializer = {
        ArmarRutaViewModel(
            context.app, campo.carrito.mapNotNull(campo::negocio),
        )
    })
    // Shows the date dialog at the end of this function while true. It is remembered across
    // recompositions but not across configuration changes.
    var eligiendoFecha by remember { mutableStateOf(false) }
    ///punto geografico del inicio para calcular metros a la primera parada
    val origen = armar.inicio?.let { Punto(it.latitude, it.longitude) }
    ///recorrido total de la ruta, desde el inicio si se conoce
    val total = recorrido(armar.paradas, origen) { it.punto }
    Scaffold(
        topBar = {
            TopAppBar(BloquesArmarRutaPantalla.tituloArmarRuta, navigationIcon = { IconButton(
                onClick = volver, content = BloquesArmarRutaPantalla.iconoRegresar) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Nx.night))
        },
        bottomBar = {
            Surface(color = Nx.navy) {
                // The save callback receives the new route id. The cart is cleared first so the
                // saved businesses do not carry over, and then the caller is told. Disabling the
                // button while guardando is true keeps a second tap from starting another save.
                Button(
                    onClick = { armar.guardar { id -> campo.carrito.clear(); alGuardar(id) } },
                    enabled = armar.paradas.isNotEmpty() && !armar.guardando,
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp).height(52.dp),
                ) { Text("Guardar ruta · ${armar.paradas.size} paradas") }
            }
        },
    ) { relleno ->
        
        if (armar.paradas.isEmpty()) return@Scaffold SinDatos(
            "No hay negocios en esta ruta. Elíjelos en el mapa o en la lista.",
            Modifier.padding(relleno),
            "Regresar",
            volver)
        // This list is reached only when there is at least one stop, because the empty case
        // returns the SinDatos message with a button that calls volver.
        LazyColumn(
            modifier = Modifier.padding(relleno).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
        ) {
            // A single header item holds the route settings, so they scroll together with the
            // stops.
            item {

                OutlinedTextField(
                    value = armar.nombre, onValueChange = armar::cambiarNombre,
                    label = BloquesArmarRutaPantalla.etiquetaNombre, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedButton(
                    onClick = { eligiendoFecha = true },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp)
                ) {
                    Icon(Icons.Default.Event, null, Modifier.size(18.dp))
                    // fecha.toString() gives the ISO yyyy-MM-dd form that is passed to fechaLarga.
                    // Only the first letter of the result is capitalized, using the mexico locale.
                    Text(
                        fechaLarga(armar.fecha.toString()).replaceFirstChar { it.titlecase(mexico) },
                        Modifier.padding(start = 8.dp)
                    )
                }
                // ── Distancia total de la ruta + botón para ordenar ──
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The suffix says that the total includes the leg from the starting point, and
                    // it is added only when origen is known.
                    Text(
                        "≈ ${metros(total)} en línea recta" +
                                if (origen != null) " desde donde estás" else "",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = Nx.soft,
                    )
                    TextButton(onClick = armar::ordenar, content = BloquesArmarRutaPantalla.botonOrdenarCercania)
                }
                HorizontalDivider(color = Nx.line)
            }
            
            // Rows are keyed by business id, so they keep their identity when stops are moved or
            // removed, and ids must be unique in the list. Despite its name, the parameter paradas
            // is a single stop.
            itemsIndexed(armar.paradas, key = { _, paradas -> paradas.id }) { i, n ->
                // la distancia de cada parada se mide desde la anterior, o desde el inicio en la primera
                val desde = if (i == 0) origen else armar.paradas[i - 1].punto
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    
                    Box(
                        Modifier.size(28.dp).background(Nx.cyan, CircleShape),
                        Alignment.Center
                    ) {
                        // Shows the position counting from one, so index 0 reads "1".
                        Text("${i + 1}", color = Nx.night, style = MaterialTheme.typography.labelMedium)
                    }
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp,)) {

                        Text(n.nombre, style = MaterialTheme.typography.titleSmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // listOfNotNull drops a missing giro, and also the first stop's distance
                        // when origen is null. The line can therefore hold two parts, one part or
                        // none, joined by a middle dot.
                        Text(
                            listOfNotNull(
                                n.giro,
                                desde?.let { "a ${metros(distancia(it, n.punto))}" },
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                            color = Nx.soft,
                        )
                    }
                    // The enabled flags keep moves in bounds: the first row cannot move up and the
                    // last row cannot move down.
                    IconButton(onClick = { armar.mover(i, -1) }, enabled = i > 0, content = BloquesArmarRutaPantalla.iconoSubir)
                    IconButton(onClick = { armar.mover(i, 1) }, enabled = i < armar.paradas.lastIndex, content = BloquesArmarRutaPantalla.iconoBajar)
                    // Removes the business from both the cart and the stop list so the two stay
                    // aligned. The stop list is changed by the index i captured in this
                    // composition.
                    IconButton(onClick = {
                        campo.carrito.remove(n.id); armar.paradas.removeAt(i)
                    }, content = BloquesArmarRutaPantalla.iconoQuitar)
                }
                HorizontalDivider(color = Nx.line)
            }
        }
    }
    
    if (eligiendoFecha) {
        // The state is created each time the dialog opens, so the picker starts on the current
        // route date. That date is given as milliseconds at UTC midnight, which is how the
        // Material3 picker represents a day.
        val selector = rememberDatePickerState(
            initialSelectedDateMillis = armar.fecha.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { eligiendoFecha = false },
            confirmButton = {
                TextButton(onClick = {
                    selector.selectedDateMillis?.let {
                        // Converting back in UTC gives the same calendar day whatever the device
                        // time zone is. If nothing is selected, the date stays as it was and the
                        // dialog still closes.
                        armar.cambiarFecha(
                            Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()
                        )
                    }
                    eligiendoFecha = false
                }, content = BloquesArmarRutaPantalla.botonListo)
            },
            dismissButton = { TextButton(onClick = { eligiendoFecha = false }, content = BloquesArmarRutaPantalla.botonCancelar) },
        ) { DatePicker(selector) }
    }
}
