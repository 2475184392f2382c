package mx.melrilor.campo.ui.negocio

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Grabadora
import mx.melrilor.campo.datos.GrabarVideo
import mx.melrilor.campo.datos.Medios
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.tema.Nx

@Composable
fun MediosSeccion(campo: CampoViewModel, n: Negocio) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var dialogoAudio by remember { mutableStateOf(false) }
    var cargando by remember { mutableStateOf(false) } // mientras se prepara el video recién grabado
    var borrar by remember { mutableStateOf<Foto?>(null) }
    var destinoVideo by remember { mutableStateOf<File?>(null) }

    val permisoAudio = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) dialogoAudio = true else campo.avisar("Sin permiso del micrófono no se puede grabar audio")
    }
    val camaraVideo = rememberLauncherForActivityResult(GrabarVideo()) { ok ->
        val archivo = destinoVideo ?: return@rememberLauncherForActivityResult
        destinoVideo = null
        // A cancelled recording leaves behind the file created for it, so it is deleted.
        if (!ok) { archivo.delete(); return@rememberLauncherForActivityResult }
        cargando = true
        scope.launch {
            try {
                prepararVideo(archivo, ctx, campo, n)
            } finally {
                cargando = false
            }
        }
    }
    Seccion("Audio y video")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) dialogoAudio = true
            else permisoAudio.launch(Manifest.permission.RECORD_AUDIO)
        }) { Text("Audio") }
        OutlinedButton(onClick = {
            val (archivo, uri) = Medios.nuevoVideo(ctx)
            destinoVideo = archivo
            runCatching { camaraVideo.launch(uri) }.onFailure { campo.avisar("No hay cámara para grabar video") }
        }, enabled = !cargando) { Text("Video") }
    }
    Text("Video hasta 30 segundos y audio hasta 5 minutos. Se suben solos cuando hay señal.", modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall, color = Nx.muted)
    if (cargando) {
        Text("Preparando el video…", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = Nx.soft)
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = Nx.cyan)
    }
    // Only non-image entries are listed in this section.
    n.fotos.filter { !it.esImagen }.forEach { f ->
        FilaMedio(f, reproducir = { scope.launch { abrirMedio(f, ctx, campo) } }, borrar = { borrar = f })
    }
    if (dialogoAudio) GrabarAudioDialogo(
        alCerrar = { dialogoAudio = false },
        alTerminar = { archivo -> dialogoAudio = false; scope.launch { subirAudio(campo, n, archivo) } },
        alFallar = { dialogoAudio = false; campo.avisar("No se pudo usar el micrófono") },
    )
    borrar?.let { f ->
        AlertDialog(
            onDismissRequest = { borrar = null },
            confirmButton = { TextButton(onClick = { scope.launch { borrarFoto(campo, n, f) }; borrar = null }) { Text("Borrar") } },
            dismissButton = { TextButton(onClick = { borrar = null }) { Text("Cancelar") } },
            text = { Text(if (f.tipo == "audio") "¿Borrar este audio?" else "¿Borrar este video?") },
        )
    }
}

@Composable
private fun FilaMedio(m: Foto, reproducir: () -> Unit, borrar: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = reproducir) { Icon(Icons.Filled.PlayArrow, contentDescription = "Reproducir", tint = Nx.cyan) }
        Column(Modifier.weight(1f)) {
            Text(if (m.tipo == "audio") "Audio" else "Video", style = MaterialTheme.typography.bodyMedium)
            // A null from hace is dropped, so no stray " · " separator is shown.
            Text(listOfNotNull(hace(m.fecha), if (!m.subida) "por subir" else null).joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = Nx.muted)
        }
        if (!m.subida) Icon(Icons.Filled.CloudUpload, contentDescription = "Por subir", modifier = Modifier.size(16.dp), tint = Nx.warn)
        IconButton(onClick = borrar) { Icon(Icons.Filled.Delete, contentDescription = "Borrar", tint = MaterialTheme.colorScheme.error) }
    }
}

// ─── Diálogo de grabación de audio ──────
@Composable
private fun GrabarAudioDialogo(alCerrar: () -> Unit, alTerminar: (File) -> Unit, alFallar: () -> Unit) {
    val ctx = LocalContext.current
    // Each time the dialog opens, it gets a new recorder.
    val grabadora = remember { Grabadora(ctx) }
    var segundos by remember { mutableIntStateOf(0) }

    LaunchedEffect(Unit) {
        // If recording cannot start, the loop is skipped and the dialog is closed through
        // alFallar.
        if (!grabadora.empezar(Medios.nuevoAudio(ctx))) { alFallar(); return@LaunchedEffect }
        // Se detiene sola a los 5 minutos
        while (grabadora.grabando && segundos < 300) {
            delay(1000)
            segundos++
        }
        grabadora.terminar()?.let(alTerminar)
    }
    // Closing the dialog by any path cancels the recorder, so it never keeps recording in the
    // background.
    DisposableEffect(Unit) { onDispose { grabadora.cancelar() } }

    AlertDialog(
        onDismissRequest = { /* un toque fuera del diálogo no detiene la grabación */ },
        confirmButton = {
            Button(onClick = { grabadora.terminar()?.let(alTerminar) ?: alCerrar() }) { Text("STOP") }
        },
        dismissButton = { TextButton(onClick = { grabadora.cancelar(); alCerrar() }) { Text("Cancelar") } },
        icon = { Icon(Icons.Filled.Mic, contentDescription = null) },
        title = { Text("Grabando audio") },
        text = {
            Text("%d:%02d de 5:00".format(segundos / 60, segundos % 60), style = MaterialTheme.typography.headlineSmall)
        },
    )
}
