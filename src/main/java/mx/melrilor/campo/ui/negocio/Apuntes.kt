/*
 * Renders the notes and reminders block for one business, reading notes from the Negocio and
 * reminders from the view model, and sending every add, delete, finish, remove and schedule action
 * back to the view model. Notes can be typed or dictated, and dictation appends to the draft.
 * Reminders are listed with a done or overdue state and created through a dialog of fixed
 * shortcuts or a date and time picker. All reminder times are built and shown in one fixed zone.
 * Deleting a note first stores its id in local state, which opens a confirmation dialog.
 */
package mx.melrilor.campo.ui.negocio

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Build
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import mx.melrilor.campo.datos.Alarmas
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Recordatorio
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.mexico
import mx.melrilor.campo.ui.tema.Nx

/** Apuntes y recordatorios del negocio. Ambos son datos del negocio:
 * nunca entra un paciente. */
@Composable
fun ApuntesYRecordatorios(campo: CampoViewModel, n: Negocio) {
    val context = LocalContext.current
    // The draft survives activity recreation through rememberSaveable, while the two dialog flags
    // use plain remember, so an open dialog closes after a rotation.
    var texto by rememberSaveable { mutableStateOf("") }
    var mostrarNuevo by remember { mutableStateOf(false) }
    var idABorrar by remember { mutableStateOf<String?>(null) }

    // Dictado por voz del apunte en es-MX. El resultado se AÑADE al apunte
    // en curso, para poder mezclar tecla y voz.
    val dictado = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val dicho = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Only the first candidate in the results is used; a cancelled dictation returns no OK
        // result and leaves the draft as it was.
        if (r.resultCode == Activity.RESULT_OK && dicho != null) {
            val frase = dicho.replaceFirstChar { it.uppercase() }
            // The filter drops an empty draft so no leading space appears. Example: draft "Pedir
            // hojas " plus dictated "y cajas" gives "Pedir hojas Y cajas"; an empty draft gives
            // just "Y cajas".
            texto = listOf(texto.trim(), frase).filter { it.isNotEmpty() }.joinToString(" ")
        }
    }

    Seccion("Apuntes")
    OutlinedTextField(
        value = texto,
        onValueChange = { texto = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Nuevo apunte") },
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        minLines = 2,
        trailingIcon = {
            IconButton(onClick = {
                val pedir = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-MX")
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT, "Dicta tu apunte")
                try {
                    // Launching throws when no activity on the device handles the speech intent;
                    // the catch turns that into a user message instead of a crash.
                    dictado.launch(pedir)
                } catch (_: Throwable) {
                    // Sin reconocedor de voz en el teléfono el lanzamiento falla.
                    campo.avisar("Este teléfono no tiene dictado por voz")
                }
            }, content = BloquesApuntes.iconoDictar)
        },
    )
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "Solo datos del negocio, nunca de pacientes.",
            color = Nx.muted,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.weight(1f),
        )
        // The button is enabled only for non-blank text, but agregarApunte gets the text
        // untrimmed, and the field is cleared right after the call.
        OutlinedButton(
            onClick = {
                campo.agregarApunte(n.id, texto)
                texto = ""
            },
            enabled = texto.isNotBlank(),
        ) {
            Icon(Icons.Default.AddCircle, null, Modifier.size(18.dp))
            Text("  Añadir apunte")
        }
    }
    // Notes appear in the order n.apuntes holds them; nothing is sorted here.
    n.apuntes.forEach { a ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(1f)) {
                Text(a.texto, style = MaterialTheme.typography.bodyMedium)
                // listOfNotNull drops whichever part is null, so a note without an author shows
                // only the elapsed time, with no stray separator.
                Text(
                    listOfNotNull(hace(a.fecha), a.por).joinToString(" · "),
                    color = Nx.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Notes with subido false get a warning-tinted cloud icon until they are uploaded.
            if (!a.subido) {
                Icon(
                    Icons.Default.CloudUpload,
                    contentDescription = "Por subir",
                    tint = Nx.warn,
                    modifier = Modifier.padding(start = 6.dp).size(16.dp),
                )
            }
            // Tapping delete only records the id; the AlertDialog at the end of this function does
            // the actual delete after confirmation.
            IconButton(onClick = { idABorrar = a.id }, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Delete, "Borrar", tint = Nx.muted, modifier = Modifier.size(18.dp))
            }
        }
        HorizontalDivider(color = Nx.line)
    }

    Seccion("Recordatorios")
    // The launcher is registered during composition so the button below can launch it. A denial
    // does not stop the reminder from being created; it only shows a warning.
    val permisoAvisos = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (!ok) {
            campo.avisar("Sin permiso de avisos la alarma no se va a ver: actívalo en Ajustes › Apps › Nexium Campo")
        }
    }
    // recordatoriosDe is queried again on each recomposition, so the list reflects the view
    // model's current state.
    val recordatorios = campo.recordatoriosDe(n.id)
    if (recordatorios.isEmpty()) {
        Text("Sin recordatorios.", color = Nx.muted, style = MaterialTheme.typography.bodySmall)
    }
    recordatorios.forEach { r ->
        FilaRecordatorio(
            r,
            terminar = { campo.terminarRecordatorio(context, r) },
            quitar = { campo.quitarRecordatorio(context, r) },
        )
    }
    OutlinedButton(
        onClick = {
            if (Build.VERSION.SDK_INT >= 33 && !Alarmas.puedeAvisar(context)) {
                permisoAvisos.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            mostrarNuevo = true
        },
        modifier = Modifier.padding(top = 8.dp),
    ) {
        Icon(Icons.Default.Alarm, null, Modifier.size(18.dp))
        Text("  Nuevo recordatorio")
    }
    if (mostrarNuevo) {
        // Saving schedules the reminder, confirms the chosen time with the same formatter the list
        // uses, and closes the dialog.
        NuevoRecordatorio(
            alCerrar = { mostrarNuevo = false },
            alGuardar = { que, cuando ->
                campo.ponerRecordatorio(context, n.id, que, cuando)
                campo.avisar("Te aviso el ${cuandoTexto(cuando)}")
                mostrarNuevo = false
            },
        )
    }

    // The dialog exists only while an id is pending; dismissing or cancelling clears the id
    // without deleting anything.
    idABorrar?.let { id ->
        AlertDialog(
            onDismissRequest = { idABorrar = null },
            confirmButton = {
                TextButton(onClick = {
                    campo.borrarApunte(n.id, id)
                    idABorrar = null
                }) { Text("Borrar", color = Nx.warn) }
            },
            dismissButton = { TextButton(onClick = { idABorrar = null }, content = BloquesApuntes.botonCancelarBorrarApunte) },
            title = BloquesApuntes.tituloBorrarApunte,
        )
    }
}

@Composable
private fun FilaRecordatorio(r: Recordatorio, terminar: () -> Unit, quitar: () -> Unit) {
    // Done reminders never count as overdue. Example: a pending reminder due one minute ago gets
    // the warning tint and the suffix " · ya pasó".
    val vencido = !r.hecho && r.cuando < System.currentTimeMillis()
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Done reminders show a check in the ok color; pending ones show an alarm, tinted warn if
        // overdue and cyan otherwise.
        Icon(
            if (r.hecho) Icons.Default.CheckCircle else Icons.Default.Alarm,
            contentDescription = null,
            tint = if (r.hecho) Nx.ok else if (vencido) Nx.warn else Nx.cyan,
            modifier = Modifier.size(20.dp),
        )
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(
                r.texto,
                style = MaterialTheme.typography.bodyMedium,
                color = if (r.hecho) Nx.muted else Nx.fg,
            )
            Text(
                cuandoTexto(r.cuando) + when {
                    r.hecho -> " · hecho"
                    vencido -> " · ya pasó"
                    else -> ""
                },
                color = Nx.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The finish button appears only for pending reminders, while the remove button is offered
        // for every reminder.
        if (!r.hecho) {
            TextButton(onClick = terminar, content = BloquesApuntes.botonListo)
        }
        IconButton(onClick = quitar, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Close, "Quitar", tint = Nx.muted, modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun NuevoRecordatorio(alCerrar: () -> Unit, alGuardar: (String, Long) -> Unit) {
    val context = LocalContext.current
    var texto by rememberSaveable { mutableStateOf("") }
    // cuando stays null until a shortcut or the picker sets it, and the save button is disabled
    // while it is null; the text may still be empty when saving.
    var cuando by rememberSaveable { mutableStateOf<Long?>(null) }
    // The shortcut times are computed on every recomposition, and each chip stores the value from
    // the composition it was drawn in.
    val ahora = LocalDateTime.now(zona)
    val manana = LocalDate.now(zona).plusDays(1)
    // Example at 15:20 on the 10th: "En 1 hora" is 16:20 on the 10th, "Mañana 9:00" is 09:00 on
    // the 11th, "En 3 días" is 10:00 on the 13th and "En una semana" is 10:00 on the 17th.
    val atajos = listOf(
        "En 1 hora" to milisDe(ahora.plusHours(1)),
        "Mañana 9:00" to milisDe(manana.atTime(9, 0)),
        "Mañana 16:00" to milisDe(manana.atTime(16, 0)),
        "En 3 días" to milisDe(LocalDate.now(zona).plusDays(3).atTime(10, 0)),
        "En una semana" to milisDe(LocalDate.now(zona).plusWeeks(1).atTime(10, 0)),
    )

    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(
                onClick = { cuando?.let { alGuardar(texto, it) } },
                enabled = cuando != null,
                content = BloquesApuntes.botonGuardarRecordatorio,
            )
        },
        dismissButton = { TextButton(onClick = alCerrar, content = BloquesApuntes.botonCancelarRecordatorio) },
        title = { Text("Nuevo recordatorio") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = texto,
                    onValueChange = { texto = it },
                    label = { Text("Qué recordarte") },
                    placeholder = { Text("Ej. Llamar para confirmar") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    atajos.forEach { (nombre, milis) ->
                        AssistChip(onClick = { cuando = milis }, label = { Text(nombre) })
                    }
                    // DatePickerDialog uses zero-based months, hence monthValue - 1 going in and
                    // mes + 1 coming out. The time picker then opens at 10:00 in 24-hour mode, and
                    // the chosen wall-clock time is read in zona, not in the device zone.
                    AssistChip(
                        onClick = {
                            DatePickerDialog(context, { _, año, mes, dia ->
                                TimePickerDialog(context, { _, hora, minuto ->
                                    val fecha = LocalDate.of(año, mes + 1, dia).atTime(LocalTime.of(hora, minuto))
                                    cuando = milisDe(fecha)
                                }, 10, 0, true).show()
                            }, ahora.year, ahora.monthValue - 1, ahora.dayOfMonth).show()
                        },
                        label = { Text("Elegir fecha…") },
                    )
                }
                // The label shows the chosen time formatted like the reminder list, or a prompt
                // while nothing is chosen.
                val sonoElegido = cuando?.let { "Suena el ${cuandoTexto(it)}" } ?: "Elige cuándo"
                Text(
                    sonoElegido,
                    color = if (cuando != null) Nx.cyan else Nx.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        },
    )
}

/**
 * Shortcut times, picked times and the formatting of every reminder time all go through this one
 * zone, independent of the device's time zone setting.
 */
private val zona = ZoneId.of("America/Mexico_City")

/**
 * Converts a wall-clock time in zona to epoch milliseconds, the form in which reminder times are
 * stored and compared with System.currentTimeMillis().
 */
private fun milisDe(fecha: LocalDateTime) = fecha.atZone(zona).toInstant().toEpochMilli()

/**
 * Formats epoch milliseconds in zona with the mexico locale as abbreviated weekday, day,
 * abbreviated month and 24-hour time; a new formatter is built on each call.
 */
private fun cuandoTexto(milis: Long): String =
    Instant.ofEpochMilli(milis).atZone(zona).format(DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", mexico))
