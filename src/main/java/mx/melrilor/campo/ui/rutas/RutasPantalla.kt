/*
 * Lists the user's routes as cards in an upcoming section and a past section, each card showing
 * how many of its stops are done. RutasPantalla reads the routes from campo.datos and splits them
 * by comparing each route's date text with today's date text. TarjetaRuta asks campo for the
 * route's stops and counts the finished ones. The floating button either goes on to assemble a
 * route when campo.carrito has entries, or shows a hint and sends the user to pick businesses. All
 * navigation goes through the three callbacks passed in.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Ruta
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.IndicadorSync
import mx.melrilor.campo.ui.SinDatos
import mx.melrilor.campo.ui.fechaCorta
import mx.melrilor.campo.ui.hoy
import mx.melrilor.campo.ui.tema.Nx

// ═══════════ Lista de rutas ═══════════

@Composable
fun RutasPantalla(
    campo: CampoViewModel,
    abrirRuta: (String) -> Unit,
    armarRuta: () -> Unit,
    elegirNegocios: () -> Unit,
) {
    // The dates are compared as strings, so they sort by time only when ruta.fecha uses the same
    // fixed-width, year-first text as hoy().toString().
    val hoy = hoy().toString()
    val rutas = campo.datos.rutas
    // A route dated today counts as upcoming because the test is >=. The two filters are exact
    // opposites, so each route lands in one list only. Upcoming routes run soonest first and past
    // ones most recent first.
    val proximas = rutas.filter { it.fecha >= hoy }.sortedBy { it.fecha }
    val pasadas = rutas.filter { it.fecha < hoy }.sortedByDescending { it.fecha }
    Scaffold(
        topBar = {
            TopAppBar(
                title = BloquesRutasPantalla.tituloRutas,
                actions = { IndicadorSync(campo) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Nx.night),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    if (campo.carrito.isNotEmpty()) armarRuta()
                    else {
                        // With an empty cart there is nothing to assemble, so the hint is shown
                        // and the user is sent to pick businesses instead of calling armarRuta.
                        campo.avisar("Elige los negocios: toca + en la lista o «A la ruta» en el mapa")
                        elegirNegocios()
                    }
                },
                icon = BloquesRutasPantalla.iconoRuta,
                text = {
                    Text(
                        if (campo.carrito.isEmpty()) "Nueva ruta"
                        else "Armar ruta · ${campo.carrito.size}",
                    )
                },
                containerColor = Nx.electric,
                contentColor = Nx.ice,
            )
        },
    ) { pad ->
        if (rutas.isEmpty()) {
            // The empty message depends on the whole route list, not on each section.
            SinDatos(
                "Aún no tienes rutas. Elige negocios en el mapa o en la lista y toca «Armar ruta».",
                Modifier.padding(pad),
            )
        } else {
            // The 96dp bottom padding lets the last card scroll above the floating button.
            LazyColumn(
                Modifier.padding(pad).fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
            ) {
                // A section header is added only when its section has routes.
                if (proximas.isNotEmpty()) {
                    item(content = BloquesRutasPantalla.seccionHoy)
                }
                // Both sections key items by route id, so ids must be unique across both lists,
                // since LazyColumn rejects duplicate keys.
                items(proximas, key = { it.id }) { ruta ->
                    TarjetaRuta(ruta, campo) { abrirRuta(ruta.id) }
                }
                if (pasadas.isNotEmpty()) {
                    item(content = BloquesRutasPantalla.seccionAnteriores)
                }
                items(pasadas, key = { it.id }) { ruta ->
                    TarjetaRuta(ruta, campo) { abrirRuta(ruta.id) }
                }
            }
        }
    }
}

@Composable
private fun TarjetaRuta(ruta: Ruta, campo: CampoViewModel, alTocar: () -> Unit) {
    // The stops are looked up again for every card each time it recomposes.
    val paradas = campo.paradas(ruta.id)
    // Both "hecha" and "no_estaba" count as visited, and any other state counts as pending. For
    // example, 5 stops with 2 "hecha" and 1 "no_estaba" show "3 de 5" and a bar at 0.6.
    val hechas = paradas.count { it.estado == "hecha" || it.estado == "no_estaba" }
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp).clickable(onClick = alTocar),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Nx.panel),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the name take up the free width, which pushes the date to the
                // right edge.
                Text(
                    ruta.nombre,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(fechaCorta(ruta.fecha), color = Nx.cyan, style = MaterialTheme.typography.labelMedium)
            }
            Text(
                "$hechas de ${paradas.size} visitados",
                color = Nx.soft,
                style = MaterialTheme.typography.bodySmall,
            )
            // A route with no stops would divide 0 by 0, so it gets an empty bar instead.
            LinearProgressIndicator(
                progress = { if (paradas.isEmpty()) 0f else hechas.toFloat() / paradas.size },
                modifier = Modifier.fillMaxWidth(),
                color = Nx.ok,
                trackColor = Nx.line,
            )
        }
    }
}
