/*
 * Shows one business's AI-made technical sheet in a bottom sheet and lets the user share it or
 * have it made again. FichaTecnicaHoja reads the saved sheet from the view model by business id
 * and picks one of two views: the sheet itself, drawn by Ficha and Lista, or an intro with a
 * button that calls preparar. preparar checks the account and the connection before it launches
 * prepararFicha in the composition's coroutine scope, and it holds the local flags for progress
 * and errors. comoTexto turns the same sheet fields into plain text for the share intent, and
 * encaje turns the fit level into a label and a colour.
 */
package mx.melrilor.campo.ui.ficha

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import mx.melrilor.campo.datos.ErrorApi
import mx.melrilor.campo.datos.FichaTecnica
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.Etiqueta
import mx.melrilor.campo.ui.InsigniaTipo
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.tema.Nx

/**
 * Only the exact strings "alto" and "medio" match. Anything else, such as "Alto", an empty string
 * or an unknown level, falls to the muted "Casi no le sirve" branch.
 */
fun encaje(nivel: String): Pair<String, Color> = when (nivel) {
    "alto" -> "Le queda muy bien" to Nx.ok
    "medio" -> "Le puede servir" to Nx.warn
    else -> "Casi no le sirve" to Nx.muted
}

/**
 * Hoja inferior con la ficha técnica de un negocio hecha con IA: la muestra
 * si ya hay una guardada y permite compartirla o volver a generarla.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FichaTecnicaHoja(
    campo: CampoViewModel,
    n: Negocio,
    alCerrar: () -> Unit,
) {
    val contexto = LocalContext.current
    val alcance = rememberCoroutineScope()
    // While this is true, the saved sheet is hidden and the button with the spinner is shown
    // instead. The flag lives only as long as this composition, so it resets when the sheet is
    // closed.
    var preparando by remember { mutableStateOf(false) }
    var errorAqui by remember { mutableStateOf<String?>(null) }

    // This is read again on every recomposition; null means nothing is stored for this business
    // id.
    val guardada = campo.fichaDe(n.id)

    // Pide la ficha al modelo; sin cuenta o sin señal sólo deja el aviso.
    fun preparar() {
        // Clearing the message first stops an old warning from staying on screen after a retry
        // that works.
        errorAqui = null
        // The account check runs before the connection check, so when both fail only the account
        // message shows.
        if (campo.sinCuenta) {
            errorAqui = "La ficha con IA necesita que entres con tu cuenta del Hub."
            return
        }
        if (!campo.enLinea) {
            errorAqui = "Sin señal: la ficha con IA necesita internet. La última que hiciste se queda aquí."
            return
        }
        preparando = true
        // The job runs in the sheet's own scope, so it is cancelled if the sheet leaves
        // composition. The finally block clears preparando however the call ends.
        alcance.launch {
            try {
                campo.prepararFicha(n, n.producto)
            } catch (e: ErrorApi) {
                // Only ErrorApi is turned into a message here. If its message is null, errorAqui
                // stays null and no warning appears.
                errorAqui = e.message
            } finally {
                preparando = false
            }
        }
    }

    // skipPartiallyExpanded opens the sheet straight to full height, without the half-open stop.
    ModalBottomSheet(
        onDismissRequest = alCerrar,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Nx.navy,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 32.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon prefers the product in the saved sheet. If that is "ninguno" or there
                // is no saved sheet, it falls back to the business's own product. For example, a
                // saved "ninguno" shows n.producto.
                InsigniaTipo(
                    tipo = n.tipo,
                    productoId = guardada?.ficha?.producto?.takeIf { it != "ninguno" } ?: n.producto,
                    tam = 40.dp,
                )
                Column(Modifier.padding(start = 12.dp)) {
                    Text(
                        "Ficha técnica · ${n.nombre}",
                        maxLines = 2,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // If hace returns null, orEmpty leaves just "Hecha con IA " with no time after
                    // it.
                    Text(
                        if (guardada != null) "Hecha con IA ${hace(guardada.hecha).orEmpty()}"
                        else "Con IA: lo que es, qué le queda y cómo ofrecérselo",
                        color = Nx.soft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            errorAqui?.let {
                Text(it, color = Nx.warn, modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodySmall)
            }

            // Pressing Regenerar sets preparando, so this turns false and the view swaps to the
            // intro with the spinner until the request ends.
            if (guardada != null && !preparando) {
                val f = guardada.ficha
                // Nombre del producto según el catálogo actual; null si el id
                // ya no está en el catálogo.
                val productoNombre = campo.config.productos.find { it.id == guardada.ficha.producto }?.nombre
                // A null name makes Ficha show "Ningún producto le queda por ahora". This also
                // happens when the sheet names a product id that has since left the catalogue.
                Ficha(f, productoNombre)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the chooser from whatever
                    // Context LocalContext gives, even one that is not an Activity.
                    OutlinedButton(
                        onClick = {
                            val texto = guardada.ficha.comoTexto(n.nombre)
                            val envio = Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, texto)
                            contexto.startActivity(
                                Intent.createChooser(envio, "Compartir la ficha")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        },
                        modifier = Modifier.weight(1f),
                        content = BloquesFichaTecnicaHoja.contenidoCompartir,
                    )
                    // This calls the same preparar as the first-time button, with the same account
                    // and connection checks.
                    Button(
                        onClick = { preparar() },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.AutoAwesome, null, Modifier.size(18.dp))
                        Text("Regenerar", Modifier.padding(start = 8.dp))
                    }
                }
                Text(
                    "Hecha con IA con lo que hay del negocio: revísala antes de usarla.",
                    Modifier.padding(top = 8.dp),
                    color = Nx.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                Text(
                    "Claude revisa sus datos, tus apuntes, las visitas y la foto de la fachada, y te dice qué le conviene ofrecer y cómo. Mientras más apuntes y fotos tenga, mejor sale.",
                    Modifier.padding(top = 16.dp),
                    color = Nx.soft,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // enabled = !preparando stops a second request from being launched while one is
                // still running.
                Button(
                    onClick = { preparar() },
                    enabled = !preparando,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .height(52.dp),
                ) {
                    if (preparando) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Nx.ice, strokeWidth = 2.dp)
                        Text("Armando la ficha…", Modifier.padding(start = 10.dp))
                    } else {
                        Icon(Icons.Default.AutoAwesome, null, Modifier.size(18.dp))
                        Text("Hacer la ficha técnica", Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun Ficha(f: FichaTecnica, productoNombre: String?) {
    // The fit level chooses both the words and the colour used by the side bar and the label
    // below.
    val (lblEncaje, colorEncaje) = encaje(f.encaje)
    // "ninguno" becomes null before reaching colorDeNegocio, so the title colour for "no product"
    // comes from its null case.
    val colorProd = colorDeNegocio(f.producto.takeUnless { it == "ninguno" })

    Surface(Modifier.fillMaxWidth().padding(top = 14.dp), shape = RoundedCornerShape(14.dp), color = Nx.panel) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // A thin 4 by 44 dp bar, tinted with the fit colour, shows the fit level at a glance.
            Box(Modifier.size(4.dp, 44.dp).background(colorEncaje, RoundedCornerShape(2.dp)))
            Column(Modifier.padding(start = 12.dp)) {
                Text(
                    if (productoNombre == null) "Ningún producto le queda por ahora" else "Ofrécele $productoNombre",
                    color = colorProd,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(lblEncaje, color = colorEncaje, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    Seccion("El negocio")
    Text(f.resumen, style = MaterialTheme.typography.bodyMedium)
    // tamano is optional; a blank value draws nothing and leaves no empty gap.
    if (f.tamano.isNotBlank()) {
        Text(f.tamano, Modifier.padding(top = 4.dp), color = Nx.soft, style = MaterialTheme.typography.bodySmall)
    }
    Lista("Lo que se ve en la fachada", f.loQueSeVe)
    Lista("Por qué", f.porQue)

    if (f.comoOfrecerlo.isNotEmpty()) {
        Seccion("Cómo ofrecérselo")
        // Steps are numbered from 1, so index 0 shows as "1.".
        f.comoOfrecerlo.forEachIndexed { i, paso ->
            Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                Text("${i + 1}.", Modifier.padding(end = 8.dp), color = Nx.cyan, fontWeight = FontWeight.Bold)
                Text(paso, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
    Lista("Lo que más le va a pesar", f.argumentos)
    Lista("Cuidado con", f.cuidado)
    if (f.siguientePaso.isNotBlank()) {
        Seccion("Siguiente paso")
        Etiqueta(f.siguientePaso, Nx.cyan)
    }
    Lista("Averigua en la próxima visita", f.faltaSaber)
}

@Composable
private fun Lista(titulo: String, cosas: List<String>) {
    // An empty list draws neither the header nor any rows, so sections with no content disappear
    // completely.
    if (cosas.isEmpty()) return
    Seccion(titulo)
    cosas.forEach {
        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
            Text("•", Modifier.padding(end = 8.dp), color = Nx.cyan)
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** Texto plano de la ficha, para compartir. */
fun FichaTecnica.comoTexto(negocio: String): String = buildString {
    // This works like Lista for plain text: an empty list writes nothing, and the leading newline
    // leaves a blank line before each title.
    fun seccion(titulo: String, cosas: List<String>) {
        if (cosas.isEmpty()) return
        appendLine("\n$titulo")
        cosas.forEach { appendLine("- $it") }
    }
    appendLine("Ficha técnica: $negocio")
    // This writes the raw product id and the raw fit level, not the catalogue name or the label
    // from encaje. For example, it gives "encaje alto" rather than "Le queda muy bien".
    appendLine("Producto: $producto · encaje $encaje")
    appendLine()
    appendLine(resumen)
    if (tamano.isNotBlank()) appendLine(tamano)
    seccion("Lo que se ve:", loQueSeVe)
    seccion("Por qué:", porQue)
    // The steps are numbered before they are passed in, so each line reads "- 1. paso".
    seccion("Cómo ofrecérselo:", comoOfrecerlo.mapIndexed { i, p -> "${i + 1}. $p" })
    seccion("Argumentos:", argumentos)
    seccion("Cuidado con:", cuidado)
    // The next step goes on one line after the title, not as a bulleted list.
    if (siguientePaso.isNotBlank()) appendLine("\nSiguiente paso: $siguientePaso")
    seccion("Averiguar:", faltaSaber)
    // The link comes last with no newline after it, and it is left out when null.
    enlace?.let { append("\n$it") }
}
