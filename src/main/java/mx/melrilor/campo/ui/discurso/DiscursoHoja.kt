/*
 * Shows a bottom sheet that asks a few questions about one business and then, in the same sheet,
 * shows a sales pitch (Discurso) for it. The answers are kept with rememberSaveable. The request
 * state (preparando, aviso, discurso) uses plain remember. The button either builds a base script
 * right away with campo.discursoBase when there is no account or no connection, or launches
 * campo.prepararDiscurso in a coroutine and falls back to the base script on ErrorApi. Once a
 * Discurso exists and nothing is in progress, Resultado replaces the form, and "Otra vez" clears
 * it to bring the form back.
 */
package mx.melrilor.campo.ui.discurso

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import mx.melrilor.campo.datos.Discurso
import mx.melrilor.campo.datos.ErrorApi
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Respuestas
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.ChipsProductos
import mx.melrilor.campo.ui.InsigniaTipo
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.comoTexto
import mx.melrilor.campo.ui.rememberVoz
import mx.melrilor.campo.ui.tema.Nx

/**
 * If campo.discursos already has an entry for n.id, the sheet opens straight on the result instead
 * of the form.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun DiscursoHoja(campo: CampoViewModel, n: Negocio, alCerrar: () -> Unit) {
    val context = LocalContext.current
    val portapapeles = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val voz = rememberVoz()

    // Respuestas del formulario.
    var productoId by rememberSaveable { mutableStateOf(n.producto) }
    // Null means the question is still unanswered and is sent as null in Respuestas; interes holds
    // several choices in the order they were tapped.
    var atiende by rememberSaveable { mutableStateOf<String?>(null) }
    var tamano by rememberSaveable { mutableStateOf<String?>(null) }
    var hoy by rememberSaveable { mutableStateOf<String?>(null) }
    var interes by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    var nota by rememberSaveable { mutableStateOf("") }

    // Estado de la consulta: el formulario y el resultado viven en la misma hoja.
    var preparando by remember { mutableStateOf(false) }
    // Set only when a base script is shown, to tell the seller why the pitch is not tailored.
    var aviso by remember { mutableStateOf<String?>(null) }
    var discurso by remember { mutableStateOf(campo.discursos[n.id]) }

    // Used both as the dismiss handler and by the close path, so speech is stopped before the
    // caller's alCerrar runs.
    val cerrar = { voz.callar(); alCerrar() }

    ModalBottomSheet(
        onDismissRequest = cerrar,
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
                // The badge reads the current productoId, so tapping another product chip also
                // changes the header icon.
                InsigniaTipo(n.tipo, productoId, Modifier, 40.dp)
                Column(Modifier.padding(start = 12.dp)) {
                    Text("Discurso para ${n.nombre}", maxLines = 2, style = MaterialTheme.typography.titleMedium)
                    Text("Con IA, a la medida de este negocio", color = Nx.soft, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Copied into a local val so the null check smart-casts and the lambdas below capture
            // this exact Discurso.
            val d = discurso
            // The !preparando check keeps the form and its spinner on screen until the coroutine
            // finishes, even after discurso has been assigned.
            if (d != null && !preparando) {
                Resultado(
                    discurso = d,
                    aviso = aviso,
                    hablando = voz.hablando,
                    escuchar = {
                        if (voz.hablando) voz.callar()
                        else if (!voz.leer(d.comoTexto())) {
                            campo.avisar("Este teléfono no tiene voz en español; búscala en Ajustes › Texto a voz")
                        }
                    },
                    copiar = {
                        portapapeles.setText(AnnotatedString(d.comoTexto()))
                        campo.avisar("Discurso copiado")
                    },
                    whatsapp = n.telefono?.let { tel ->
                        { Abrir.whatsapp(context, tel, d.whatsapp) }
                    },
                    otraVez = { voz.callar(); discurso = null },
                )
                // Ends the Column content early, so the form below is not composed while a result
                // is shown.
                return@Column
            }

            // Formulario.
            Seccion("Qué le vas a ofrecer")
            // Single choice stored as a list of at most one id; tapping the chosen product sets
            // productoId back to null.
            ChipsProductos(
                productos = campo.config.productos,
                elegidos = listOfNotNull(productoId),
                alTocar = { productoId = if (productoId == it) null else it },
            )

            Opciones("¿Quién te atiende?", QUIEN, atiende) { atiende = it }
            Opciones("¿Cuántos trabajan?", CUANTOS, tamano) { tamano = it }
            Opciones("¿Cómo lo llevan hoy?", HOY, hoy) { hoy = it }

            Seccion("¿Qué le interesa?")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Suggestions depend on the chosen product, with the general list used when campo
                // has none. Interests picked under one product stay in interes after switching,
                // even if their chips are no longer shown.
                val sugeridos = campo.interesesDe(productoId).ifEmpty { INTERES_GENERAL }
                sugeridos.forEach { o ->
                    FilterChip(
                        selected = o in interes,
                        onClick = { interes = if (o in interes) interes - o else interes + o },
                        label = { Text(o) },
                    )
                }
            }

            OutlinedTextField(
                value = nota,
                onValueChange = { nota = it },
                label = { Text("¿Algo más que sepas de este negocio? (opcional)") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            )

            Button(
                onClick = {
                    aviso = null
                    if (campo.sinCuenta || !campo.enLinea) {
                        discurso = campo.discursoBase(n, productoId)
                        aviso = if (campo.sinCuenta) "Guion base: la IA necesita que entres con tu cuenta."
                        else "Guion base: sin señal. Con datos, la IA lo hace a la medida."
                    } else {
                        // Set before launching, so the button (enabled = !preparando) cannot start
                        // a second request while one is running.
                        preparando = true
                        scope.launch {
                            try {
                                // A note that is blank after trimming is sent as null rather than
                                // as an empty string.
                                discurso = campo.prepararDiscurso(
                                    n, productoId,
                                    Respuestas(atiende, tamano, hoy, interes, nota.trim().ifEmpty { null }),
                                )
                            } catch (e: ErrorApi) {
                                // Only ErrorApi is caught here; its message is put into aviso, and
                                // any other exception leaves this block uncaught.
                                discurso = campo.discursoBase(n, productoId)
                                aviso = "Guion base: ${e.message}"
                            } finally {
                                // Runs on success and on ErrorApi alike, so the button turns on
                                // again and the result can appear.
                                preparando = false
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(52.dp),
                enabled = !preparando,
            ) {
                if (preparando) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Nx.ice)
                    Text("Preparando tu discurso…", Modifier.padding(start = 10.dp))
                } else {
                    Icon(Icons.Filled.AutoAwesome, null, Modifier.size(18.dp))
                    Text("Preparar discurso", Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

/**
 * Fixed answer choices; the chosen string is passed unchanged into Respuestas.
 */
private val QUIEN = listOf("El dueño", "Encargado", "Recepción")
private val CUANTOS = listOf("Solo 1", "2 a 5", "6 a 15", "Más de 15")
private val HOY = listOf("Libreta", "Excel", "WhatsApp", "Otro sistema", "Nada")
/**
 * Fallback interests, used when campo.interesesDe returns an empty list for the current product.
 */
private val INTERES_GENERAL = listOf("Ahorrar tiempo", "Vender más", "Cobrar a tiempo", "Tener todo en orden")

// Una sola opción elegible; tocar la elegida la quita.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Opciones(titulo: String, opciones: List<String>, elegida: String?, alElegir: (String?) -> Unit) {
    Seccion(titulo)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        opciones.forEach { o ->
            FilterChip(
                selected = elegida == o,
                onClick = { alElegir(if (elegida == o) null else o) },
                label = { Text(o) },
            )
        }
    }
}

/**
 * Holds no state of its own: every action comes in as a callback from DiscursoHoja, and hablando
 * decides how the listen button looks.
 */
@Composable
private fun Resultado(
    discurso: Discurso,
    aviso: String?,
    hablando: Boolean,
    escuchar: () -> Unit,
    copiar: () -> Unit,
    whatsapp: (() -> Unit)?,
    otraVez: () -> Unit,
) {
    // The product "ninguno" is turned into null before colorDeNegocio picks the accent color for
    // the opening bar.
    val color = colorDeNegocio(discurso.producto.takeUnless { it == "ninguno" })
    // Shown only when DiscursoHoja set a reason for falling back to the base script.
    aviso?.let { Text(it, color = Nx.warn, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 12.dp)) }

    Seccion("En la puerta")
    Surface(shape = RoundedCornerShape(14.dp), color = Nx.panel) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(4.dp, 48.dp).background(color, RoundedCornerShape(2.dp)))
            Text(
                discurso.apertura,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
    }
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = escuchar) {
            // The same button starts and stops speech; the escuchar callback decides which one
            // based on voz.hablando.
            Icon(if (hablando) Icons.Filled.Stop else Icons.Filled.VolumeUp, null, Modifier.size(18.dp))
            Text(if (hablando) "Callar" else "Escuchar", Modifier.padding(start = 6.dp))
        }
        OutlinedButton(onClick = copiar) {
            Icon(Icons.Filled.ContentCopy, null, Modifier.size(18.dp))
            Text("Copiar", Modifier.padding(start = 6.dp))
        }
    }

    // Lists that come back empty drop their heading as well, while the closing and the WhatsApp
    // text are always shown.
    if (discurso.puntos.isNotEmpty()) {
        Seccion("Lo que gana")
        discurso.puntos.forEach { Vineta(it) }
    }
    if (discurso.preguntas.isNotEmpty()) {
        Seccion("Pregúntale")
        discurso.preguntas.forEach { Vineta(it) }
    }
    if (discurso.objeciones.isNotEmpty()) {
        Seccion("Si te dice…")
        discurso.objeciones.forEach { o ->
            Surface(shape = RoundedCornerShape(12.dp), color = Nx.panel, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Column(Modifier.padding(12.dp)) {
                    // The objection is quoted in the softer color, with the suggested reply
                    // directly below it.
                    Text("«${o.dice}»", color = Nx.soft, style = MaterialTheme.typography.bodyMedium)
                    Text(o.respondes, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
    Seccion("Para cerrar")
    Text(discurso.cierre, style = MaterialTheme.typography.bodyMedium)

    Seccion("WhatsApp de seguimiento")
    Text(discurso.whatsapp, color = Nx.soft, style = MaterialTheme.typography.bodySmall)
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) lets the WhatsApp button take the width left beside "Otra vez"; with no
        // callback only the TextButton remains.
        whatsapp?.let {
            Button(onClick = it, modifier = Modifier.weight(1f)) {
                Icon(Icons.Filled.Chat, null, Modifier.size(18.dp))
                Text("WhatsApp", Modifier.padding(start = 8.dp))
            }
        }
        TextButton(onClick = otraVez) { Text("Otra vez") }
    }
    Text(
        "Hecho con IA: revísalo antes de decirlo o mandarlo.",
        color = Nx.muted,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * One bullet row, used for both the points and the questions lists.
 */
@Composable
private fun Vineta(texto: String) {
    Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
        Text("•", color = Nx.cyan, modifier = Modifier.padding(end = 8.dp))
        Text(texto, style = MaterialTheme.typography.bodyMedium)
    }
}
