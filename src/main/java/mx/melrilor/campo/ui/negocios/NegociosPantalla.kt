/*
 * Shows the business list screen, where the user filters businesses, opens one and adds businesses
 * to a route. NegociosPantalla keeps the search text, the status, type and WhatsApp filters, and a
 * one-time approximate location. It derives a filtered and sorted list from campo.negocios and
 * renders each entry through FilaNegocio. Route membership is read from campo.carrito and toggled
 * through campo.alternarCarrito. The floating button that hands off to armarRuta appears only
 * while the cart has entries.
 */
package mx.melrilor.campo.ui.negocios

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.tieneWhatsapp
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.datos.ubicacionRapida
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.rutas.distancia
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.EtiquetaEstado
import mx.melrilor.campo.ui.FiltroEstados
import mx.melrilor.campo.ui.IndicadorSync
import mx.melrilor.campo.ui.SinDatos
import mx.melrilor.campo.ui.FotoConTipo
import mx.melrilor.campo.ui.metros
import mx.melrilor.campo.ui.mexico
import mx.melrilor.campo.ui.tema.Nx
import org.maplibre.android.geometry.LatLng

/** Filtros por tipo de negocio con su etiqueta. */
private val TIPOS_FILTRO = listOf(
    TipoNegocio.CONSTRUCTORA to "🏗️ Constructora / Ing.",
    TipoNegocio.ARQUITECTO to "📐 Arquitecto",
    TipoNegocio.INMOBILIARIA to "🏘️ Inmobiliaria",
    TipoNegocio.MATERIALES to "🛁 Materiales / Ferretería",
    TipoNegocio.DENTAL to "🦷 Dental",
    TipoNegocio.CLINICA to "🏥 Clínica",
    TipoNegocio.CONSULTORIO to "🩺 Consultorio",
    TipoNegocio.VETERINARIA to "🐾 Veterinaria",
    TipoNegocio.LABORATORIO to "🔬 Laboratorio",
    TipoNegocio.GIMNASIO to "🏋️ Gimnasio / GymCore",
    TipoNegocio.TAXIS to "🚕 Taxis / TaxiHub",
    TipoNegocio.RESTAURANTE to "🍽️ Restaurante",
    TipoNegocio.TIENDA to "🏪 Comercio",
)

/**
 * Screen entry point. abrirNegocio receives the tapped business id and armarRuta is invoked from
 * the floating button. Filter state survives configuration changes through rememberSaveable, but
 * the location does not and is fetched again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NegociosPantalla(
    campo: CampoViewModel,
    abrirNegocio: (id: String) -> Unit,
    armarRuta: () -> Unit,
) {
    val contexto = LocalContext.current
    var busqueda by rememberSaveable { mutableStateOf("") }
    // A null value for either filter means no filtering on that field. Both hold plain Strings, so
    // the default saveable state can store them.
    var filtroEstado by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds TipoNegocio.id rather than the enum itself and is compared against it.tipo.id when
    // filtering.
    var filtroTipo by rememberSaveable { mutableStateOf<String?>(null) }
    // Solo negocios con WhatsApp.
    var soloWhatsapp by rememberSaveable { mutableStateOf(false) }

    // Ubicación aproximada para ordenar por cercanía (sin ubicación → sin orden por distancia).
    var aqui by remember { mutableStateOf<LatLng?>(null) }
    // Runs once when the screen enters composition. Until it finishes, and also if it yields null,
    // punto stays null, so the list is not ordered by distance.
    LaunchedEffect(Unit) { aqui = ubicacionRapida(contexto) }
    val punto = aqui?.let { Punto(it.latitude, it.longitude) }

    // Recomputed only when one of the listed keys changes. The filters combine with AND, so a
    // business must pass every active filter, and the search text alone decides the last one.
    val lista = remember(campo.negocios, busqueda, filtroEstado, filtroTipo, soloWhatsapp, punto) {
        // Text matching is case-insensitive, using the same locale for both sides, and leading or
        // trailing spaces in the query are ignored.
        val q = busqueda.trim().lowercase(mexico)
        // The query's digits are matched against the phone's digits, so punctuation is ignored on
        // both sides. For example, the query "55-12" gives "5512", which matches the phone "(55)
        // 1234" whose digits are "551234". Fewer than three digits never triggers a phone match.
        val digitos = busqueda.filter { it.isDigit() }
        // Each kept business is paired with its distance from punto, or with null when there is no
        // location. The sort uses Double.MAX_VALUE for a null distance, so with no location every
        // entry ties and the order is alphabetical by lowercased name. When distances are present,
        // nearest comes first, for example 120 before 800, and equal distances fall back to the
        // name.
        campo.negocios
            .filter { filtroEstado == null || it.estado == filtroEstado }
            .filter { filtroTipo == null || it.tipo.id == filtroTipo }
            .filter { !soloWhatsapp || it.tieneWhatsapp }
            .filter { n ->
                q.isEmpty() ||
                    listOfNotNull(n.nombre, n.giro, n.direccion, n.encargado)
                        .any { it.lowercase(mexico).contains(q) } ||
                    (digitos.length >= 3 &&
                        n.telefono?.filter { c -> c.isDigit() }
                            ?.contains(digitos) == true)
            }
            .map { it to punto?.let { p -> distancia(p, Punto(it.lat, it.lng)) } }
            // Más cerca primero; sin ubicación conocida al final, por nombre.
            .sortedWith(
                compareBy<Pair<Negocio, Double?>> { it.second ?: Double.MAX_VALUE }
                    .thenBy { it.first.nombre.lowercase(mexico) },
            )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Negocios") },
                actions = { IndicadorSync(campo) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Nx.night),
            )
        },
        floatingActionButton = {
            if (campo.carrito.isNotEmpty()) {
                // The label shows the cart count, such as "Armar ruta · 3". It is shown only when
                // the cart is not empty.
                ExtendedFloatingActionButton(
                    onClick = armarRuta,
                    icon = { Icon(Icons.Filled.Route, null) },
                    text = { Text("Armar ruta · ${campo.carrito.size}") },
                    containerColor = Nx.electric,
                    contentColor = Nx.ice,
                )
            }
        },
    ) { interno ->
        Column(Modifier.padding(interno).fillMaxSize()) {
            // Every keystroke updates busqueda, which is a key of the remembered list, so results
            // refilter as the user types. The clear button appears only while there is text.
            OutlinedTextField(
                value = busqueda,
                onValueChange = { busqueda = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                placeholder = { Text("Buscar por nombre, giro o teléfono") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                trailingIcon = {
                    if (busqueda.isNotEmpty()) {
                        IconButton(onClick = { busqueda = "" }) {
                            Icon(Icons.Filled.Close, "Borrar búsqueda")
                        }
                    }
                },
                singleLine = true,
            )
            // Receives the full unfiltered negocios list, not lista, together with the current
            // status and a setter. The status chips are therefore built from all businesses, not
            // from the filtered results.
            FiltroEstados(
                campo.negocios,
                filtroEstado,
                { filtroEstado = it },
                Modifier.padding(top = 4.dp),
            )
            // The chip row scrolls horizontally because the type labels would not fit the screen
            // width.
            Row(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Filtro por WhatsApp.
                FilterChip(
                    selected = soloWhatsapp,
                    onClick = { soloWhatsapp = !soloWhatsapp },
                    label = { Text("WhatsApp") },
                )
                FilterChip(
                    selected = filtroTipo == null,
                    onClick = { filtroTipo = null },
                    label = { Text("Todos") },
                )
                TIPOS_FILTRO.forEach { (tipo, etiqueta) ->
                    val sel = filtroTipo == tipo.id
                    // Acts as single-select: tapping the selected chip clears the filter, and
                    // tapping another chip replaces it.
                    FilterChip(
                        selected = sel,
                        onClick = { filtroTipo = if (sel) null else tipo.id },
                        label = { Text(etiqueta) },
                    )
                }
            }
            Text(
                buildString {
                    // Singular only for exactly one result, so zero reads "0 negocios". The
                    // distance note depends on punto, not on whether any distances were computed.
                    append(if (lista.size == 1) "1 negocio" else "${lista.size} negocios")
                    if (punto != null) append(" · los más cercanos primero")
                    if (campo.carrito.isNotEmpty()) append(" · ${campo.carrito.size} para la ruta")
                },
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = Nx.muted,
                style = MaterialTheme.typography.labelMedium,
            )
            // Picks the message by whether the source list is empty. An empty lista with a
            // non-empty source means the filters or search removed every business.
            if (lista.isEmpty()) {
                SinDatos(
                    if (campo.negocios.isEmpty()) {
                        "Aún no hay negocios. Tráelos del DENUE desde el mapa o da de alta uno."
                    } else {
                        "Ningún negocio coincide con la búsqueda."
                    },
                )
            } else {
                // The bottom padding lets the last row scroll out from under the floating action
                // button.
                LazyColumn(contentPadding = PaddingValues(bottom = 96.dp)) {
                    // Keying by business id keeps each row attached to its business when the sort
                    // order changes. LazyColumn requires the keys to be unique, so duplicate ids
                    // in negocios would fail here.
                    items(lista, key = { it.first.id }) { (n, metros) ->
                        FilaNegocio(
                            n = n,
                            metrosDeTi = metros,
                            enRuta = n.id in campo.carrito,
                            abrir = { abrirNegocio(n.id) },
                            alternarRuta = { campo.alternarCarrito(n.id) },
                        )
                        HorizontalDivider(color = Nx.line)
                    }
                }
            }
        }
    }
}

/**
 * Lays out one business row. Tapping the row runs abrir, while the trailing icon button handles
 * its own tap and runs alternarRuta. enRuta only selects the icon, tint and description and is not
 * changed here.
 */
@Composable
private fun FilaNegocio(
    n: Negocio,
    metrosDeTi: Double?,
    enRuta: Boolean,
    abrir: () -> Unit,
    alternarRuta: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = abrir)
            .padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FotoConTipo(n)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                n.nombre,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Línea discreta: tipo · giro · distancia.
            val tipo = n.tipo
            // The secondary line joins type name, giro and formatted distance. The OTRO type name
            // is left out, and distinct drops a giro that repeats the type name exactly. If none
            // of the three remain, "Sin giro" is shown.
            Text(
                listOfNotNull(
                    tipo.nombre.takeIf { tipo != TipoNegocio.OTRO },
                    n.giro,
                    metrosDeTi?.let { metros(it) },
                ).distinct().joinToString(" · ").ifEmpty { "Sin giro" },
                color = Nx.soft,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                Modifier.padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                EtiquetaEstado(n.estado)
                if (n.tieneWhatsapp) {
                    Text(
                        "💬 WhatsApp",
                        Modifier.padding(start = 8.dp),
                        color = Nx.ok,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Shown only when the business has enHub set. The WhatsApp tag above follows the
                // same tieneWhatsapp check used by the list filter.
                if (n.enHub) {
                    Text(
                        "En el Hub",
                        Modifier.padding(start = 8.dp),
                        color = Nx.cyan,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Agrega o quita el negocio de la ruta.
        IconButton(onClick = alternarRuta) {
            // The icon, tint and accessibility description all switch together on enRuta. After a
            // toggle, they update once the caller recomposes with the new campo.carrito
            // membership.
            Icon(
                if (enRuta) Icons.Filled.CheckCircle else Icons.Filled.AddCircleOutline,
                contentDescription = if (enRuta) "Quitar de la ruta" else "Agregar a la ruta",
                tint = if (enRuta) Nx.cyan else Nx.muted,
            )
        }
    }
}
