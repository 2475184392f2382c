/*
 * Shared Compose pieces for the field screens: a slanted marker shape, labels, product chips,
 * photo thumbnails, a sync indicator, loading and empty states, and a dialog for the API address.
 * CorteN is the marker drawn by Seccion and Etiqueta, and colorDeProducto supplies the colors used
 * by the product chips. FotoNegocio gets its image source from origenDeFoto, which prefers a file
 * on the phone over the address the app's API gives. IndicadorSync only reads CampoViewModel state
 * and, on tap, asks it to sync and show a message. DialogoServidor keeps its own text state and
 * hands only a trimmed, prefix-checked URL to its callbacks.
 */
package mx.melrilor.campo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.io.File
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.ui.tema.Nx

/** Paralelogramo inclinado que marca etiquetas y secciones. */
val CorteN = GenericShape { size, _ ->
    moveTo(0f, size.height)
    // The path runs from bottom-left to 35% of the width at the top, then to top-right, then back
    // down to 65% at the bottom; both slanted sides span 0.35 of the width, so it is a
    // parallelogram. For a 12x10 box the corners are (0,10), (4.2,0), (12,0) and (7.8,10).
    lineTo(size.width * 0.35f, 0f)
    lineTo(size.width, 0f)
    lineTo(size.width * 0.65f, size.height)
    close()
}

/** Dato o cifra en monoespaciado. */
@Composable
fun Dato(texto: String, modifier: Modifier = Modifier, color: Color = Nx.soft) =
    Text(texto, modifier, color, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))

@Composable
fun Seccion(texto: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(top = 20.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp, 10.dp).background(Nx.cyan, CorteN))
        // Passes mexico as the locale to uppercase, so the result does not follow the device's
        // default locale.
        Text(texto.uppercase(mexico), Modifier.padding(start = 8.dp), color = Nx.soft, style = MaterialTheme.typography.labelMedium)
    }
}

/** Etiqueta con corte inclinado y fondo del color con borde. */
@Composable
fun Etiqueta(texto: String, color: Color, modifier: Modifier = Modifier) {
    // Clip and border share RoundedCornerShape(50), which is 50 percent corners and gives fully
    // round ends; clipping comes before background so the tint stays inside the pill. The fill and
    // border use the same color at 0.14 and 0.45 alpha.
    Row(
        modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.14f))
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp, 8.dp).background(color, CorteN))
        Text(texto, Modifier.padding(start = 6.dp), color = Nx.fg, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun EtiquetaEstado(estado: String, modifier: Modifier = Modifier) {
    val e = EstadoNegocio.de(estado)
    // The display name and color come from EstadoNegocio, not from the raw state string.
    Etiqueta(e.nombre, e.color, modifier)
}

/** Chips para elegir productos; los elegidos muestran una palomita. */
@Composable
fun ChipsProductos(productos: List<Producto>, elegidos: Collection<String>, alTocar: (String) -> Unit, modifier: Modifier = Modifier) {
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        productos.forEach { p ->
            val sel = p.id in elegidos
            // The chip never toggles itself; it only reports the id, and the caller must change
            // elegidos for the check mark to appear.
            FilterChip(selected = sel, onClick = { alTocar(p.id) }, label = { Text(p.nombre) },
                leadingIcon = {
                    if (sel) Icon(Icons.Default.Check, null, Modifier.size(16.dp))
                    else Box(Modifier.size(10.dp).background(colorDeProducto(p.id), CircleShape))
                },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = colorDeProducto(p.id).copy(alpha = 0.22f)))
        }
    }
}

/**
 * Any id missing from Nx.productos falls back to cyan.
 */
fun colorDeProducto(id: String): Color = Nx.productos[id] ?: Nx.cyan

/**
 * Output order follows ids, and an id with no matching product is shown raw: ids ["a","x"] with
 * only product a named "Maíz" gives "Maíz, x".
 */
fun nombresDeProductos(ids: List<String>, productos: List<Producto>): String =
    ids.joinToString(", ") { id -> productos.firstOrNull { it.id == id }?.nombre ?: id }

/**
 * Donde vive la foto para mostrarla: el archivo local si esta en el telefono, y si ya se
 * subio sin copia local, su direccion en la API. Null si no hay dato para verla.
 */
@Composable
fun origenDeFoto(foto: Foto): Any? {
    // A stored path whose file no longer exists falls through to the upload check.
    val local = foto.archivo?.let { File(it) }?.takeIf { it.exists() }
    if (local != null) return local
    // With no local file and no upload there is nothing to load, so the caller shows only its
    // placeholder.
    if (!foto.subida) return null
    val contexto = LocalContext.current
    // The return type is Any? because the result goes straight to Coil as a model, either a File
    // or whatever urlFoto returns.
    return contexto.app.api.urlFoto(foto.id)
}

/** Miniatura del negocio con fallback de icono. */
@Composable
fun FotoNegocio(foto: Foto?, modifier: Modifier = Modifier, tam: Dp = 56.dp) {
    val forma = RoundedCornerShape(10.dp)
    val origen = foto?.let { origenDeFoto(it) }
    Box(modifier.size(tam).clip(forma).background(Nx.panel2), contentAlignment = Alignment.Center) {
        // The icon is drawn first, underneath; the cropped image covers it once it loads, and the
        // icon stays visible while loading or if loading fails.
        Icon(Icons.Default.Storefront, null, Modifier.size(tam * 0.45f), tint = Nx.muted)
        if (origen != null) {
            AsyncImage(model = origen, contentDescription = "Foto del negocio", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Indicador de sync: "sin señal" no es error, "sin cuenta" avisa. */
@Composable
fun IndicadorSync(campo: CampoViewModel) {
    // Branch order decides the message: no account wins over syncing, and offline wins over
    // pending. For example, offline with 3 pending gives "Sin señal · 3 cambios por subir" in warn
    // color, never the CloudUpload branch.
    val (icono, color, mensaje) = when {
        campo.sinCuenta -> Triple(Icons.Default.PhoneAndroid, Nx.soft, "Sin cuenta · ${campo.pendientes} cambios guardados en el teléfono. Se suben cuando entres con tu usuario del Hub.")
        campo.sincronizando -> Triple(Icons.Default.CloudSync, Nx.cyan, "Sincronizando con Nexium")
        !campo.enLinea -> Triple(Icons.Default.CloudOff, Nx.warn, if (campo.pendientes > 0) "Sin señal · ${campo.pendientes} cambios por subir" else "Sin señal · todo guardado en el teléfono")
        campo.pendientes > 0 -> Triple(Icons.Default.CloudUpload, Nx.warn, "${campo.pendientes} cambios por subir")
        else -> Triple(Icons.Default.CloudDone, Nx.ok, "Todo al día")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The count shows whenever pendientes is above zero, whichever branch was chosen.
        if (campo.pendientes > 0) Text("${campo.pendientes}", color = color, style = MaterialTheme.typography.labelMedium)
        // Every tap starts a sync and then shows the message computed at the last composition, so
        // it describes the state before this sync began.
        IconButton(onClick = { campo.sincronizar(); campo.avisar(mensaje) }) { Icon(icono, mensaje, tint = color) }
    }
}

@Composable
fun Cargando(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Nx.cyan) }
}

@Composable
fun SinDatos(mensaje: String, modifier: Modifier = Modifier, accion: String? = null, alTocar: (() -> Unit)? = null) {
    Column(modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(mensaje, color = Nx.soft, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        // The button appears only when both the label and the callback are given.
        if (accion != null && alTocar != null) TextButton(onClick = alTocar, Modifier.padding(top = 8.dp)) { Text(accion) }
    }
}

// --- Direccion de la API ----------------------------------------------------

/**
 * Dialogo para cambiar la URL de la API, escribiendola o eligiendo una sugerencia.
 * Solo se puede guardar una direccion que empiece con http:// o https://.
 */
@Composable
fun DialogoServidor(
    urlActual: String,
    urlDefecto: String,
    alGuardar: (String) -> Unit,
    alRestablecer: () -> Unit,
    alCerrar: () -> Unit,
) {
    // Keyed on urlActual, so edits survive configuration changes, and the field resets if the
    // caller passes a different current URL.
    var url by rememberSaveable(urlActual) { mutableStateOf(urlActual) }
    val limpia = url.trim().trimEnd('/')
    val valido = limpia.startsWith("http://") || limpia.startsWith("https://")
    // distinctBy keeps the first entry for each address, so when urlDefecto equals a fixed
    // suggestion, the "Por defecto" chip is dropped.
    val sugerencias = listOf(
        "VPS Producción" to "https://api.campo.example",
        "Emulador (10.0.2.2)" to "http://10.0.2.2:8787",
        "Por defecto" to urlDefecto,
    ).distinctBy { it.second }

    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text("Servidor de la API") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    "Cambia la dirección de la API de Nexium para probar en red local o apuntar al servidor de producción.",
                    color = Nx.soft, style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { Text("URL") }, placeholder = { Text("http://192.168.1.10:8787") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    sugerencias.forEach { (etiqueta, valor) ->
                        AssistChip(onClick = { url = valor }, label = { Text(etiqueta) })
                    }
                }
                // The error stays hidden while the field is blank, even though Guardar is disabled
                // then.
                if (!valido && url.isNotBlank()) {
                    Text("La dirección debe empezar con http:// o https://", color = Nx.bad, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = { alGuardar(limpia); alCerrar() }, enabled = valido) { Text("Guardar") } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // Restablecer is offered only when the current address differs from the default,
                // and the dialog closes after the reset callback runs.
                if (urlActual != urlDefecto) TextButton(onClick = { alRestablecer(); alCerrar() }) { Text("Restablecer") }
                TextButton(onClick = alCerrar) { Text("Cancelar") }
            }
        },
    )
}
