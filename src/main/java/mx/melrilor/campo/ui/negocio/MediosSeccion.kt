/*
 * Compose section that records, lists, plays and deletes the audio and video attached to a
 * Negocio. Video goes out to a camera launcher and lands in a file whose path survives in saved
 * state. It is then compressed and handed to the view model's repository. Audio is recorded in a
 * dialog driven by a Grabadora and stored the same way. Listed entries are the non-image items of
 * n.fotos; playing one uses the local copy when it exists, otherwise downloads it first, and
 * deleting one goes through a confirmation dialog.
 */
package mx.melrilor.campo.ui.negocio

import android.Manifest
import android.content.Context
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.ErrorApi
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
    // Holds the item waiting for delete confirmation; null means no dialog is shown.
    var borrar by remember { mutableStateOf<Foto?>(null) }
    // Saveable: the camera app often outlives this activity, and the result still needs the path.
    var destinoVideo by rememberSaveable { mutableStateOf<String?>(null) }

    // The recording dialog opens only when permission is granted; a denial shows a message
    // instead.
    val permisoAudio = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) dialogoAudio = true else campo.avisar("Sin permiso del micrófono no se puede grabar audio")
    }
    val camaraVideo = rememberLauncherForActivityResult(GrabarVideo()) { ok ->
        val archivo = destinoVideo?.let(::File) ?: return@rememberLauncherForActivityResult
        // Cleared before handling so the same path cannot be processed by a later result.
        destinoVideo = null
        // On cancel or failure, the reserved output file is removed.
        if (!ok) { archivo.delete(); return@rememberLauncherForActivityResult }
        cargando = true
        // The finally block resets cargando even if preparing the video throws, so the Video
        // button is enabled again.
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
        // The path is stored before launching so the result callback can find the file. If
        // launching throws, for example with no camera app, the user gets a message. The button
        // stays disabled while a previous video is still being prepared.
        OutlinedButton(onClick = {
            val (archivo, uri) = Medios.nuevoVideo(ctx)
            destinoVideo = archivo.path
            runCatching { camaraVideo.launch(uri) }.onFailure { campo.avisar("No hay cámara para grabar video") }
        }, enabled = !cargando) { Text("Video") }
    }
    Text("Video hasta 30 segundos y audio hasta 5 minutos. Se suben solos cuando hay señal.", modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelSmall, color = Nx.muted)
    if (cargando) {
        Text("Preparando el video…", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, color = Nx.soft)
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = Nx.cyan)
    }
    n.fotos.filter { !it.esImagen }.forEach { f ->
        FilaMedio(f, reproducir = { scope.launch { bajarYReproducir(f, ctx, campo) } }, borrar = { borrar = f })
    }
    // Finishing closes the dialog first, then saves the file in the section's coroutine scope.
    if (dialogoAudio) GrabarAudioDialogo(
        alCerrar = { dialogoAudio = false },
        alTerminar = { archivo -> dialogoAudio = false; scope.launch { guardarAudio(campo, n, archivo) } },
        alFallar = { dialogoAudio = false; campo.avisar("No se pudo usar el micrófono") },
    )
    // Confirming launches the deletion and clears the pending item in the same click.
    borrar?.let { f ->
        AlertDialog(
            onDismissRequest = { borrar = null },
            confirmButton = { TextButton(onClick = { scope.launch { eliminarFoto(campo, n, f) }; borrar = null }) { Text("Borrar") } },
            dismissButton = { TextButton(onClick = { borrar = null }, content = BloquesMediosSeccion.botonCancelarBorrarMedio) },
            text = { Text(if (f.tipo == "audio") "¿Borrar este audio?" else "¿Borrar este video?") },
        )
    }
}

@Composable
private fun FilaMedio(m: Foto, reproducir: () -> Unit, borrar: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = reproducir, content = BloquesMediosSeccion.iconoReproducir)
        Column(Modifier.weight(1f)) {
            Text(if (m.tipo == "audio") "Audio" else "Video", style = MaterialTheme.typography.bodyMedium)
            // listOfNotNull drops a null from hace and the "por subir" part once uploaded, so the
            // separator appears only when both parts are present.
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
    // Remembered so the once-per-second recompositions keep the same recorder.
    val grabadora = remember { Grabadora(ctx) }
    var segundos by remember { mutableIntStateOf(0) }

    // Counts whole seconds while recording, stopping at 300 (5:00) or when recording ends. A null
    // from terminar passes nothing on. Closing the dialog cancels this effect, usually during
    // delay.
    LaunchedEffect(Unit) {
        if (!grabadora.empezar(Medios.nuevoAudio(ctx))) { alFallar(); return@LaunchedEffect }
        // Se detiene sola a los 5 minutos
        while (grabadora.grabando && segundos < 300) {
            delay(1000)
            segundos++
        }
        grabadora.terminar()?.let(alTerminar)
    }
    // Runs whenever the dialog leaves composition: after finishing, cancelling, or when the screen
    // goes away.
    DisposableEffect(Unit) { onDispose { grabadora.cancelar() } }

    AlertDialog(
        onDismissRequest = { /* un toque fuera del diálogo no detiene la grabación */ },
        confirmButton = {
            Button(onClick = { grabadora.terminar()?.let(alTerminar) ?: alCerrar() }) { Text("STOP") }
        },
        dismissButton = { TextButton(onClick = { grabadora.cancelar(); alCerrar() }, content = BloquesMediosSeccion.botonCancelarGrabacion) },
        icon = { Icon(Icons.Filled.Mic, contentDescription = null) },
        title = BloquesMediosSeccion.tituloGrabandoAudio,
        text = {
            Text("%d:%02d de 5:00".format(segundos / 60, segundos % 60), style = MaterialTheme.typography.headlineSmall)
        },
    )
}

/** Comprime el video grabado y lo agrega a los medios del negocio. */
private suspend fun prepararVideo(
    crudo: File,
    context: Context,
    campo: CampoViewModel,
    negocio: Negocio,
) {
    // The compressed copy sits in the same folder with a "listo_" prefix, e.g. video.mp4 becomes
    // listo_video.mp4.
    val salida = File(crudo.parentFile, "listo_${crudo.name}")
    val ok = Medios.comprimirVideo(context, crudo, salida)
    // The raw recording is removed whether or not compression worked.
    crudo.delete()
    // Only a successful output is registered as a "video" medium; a failed one is deleted and the
    // user is told to record again.
    if (ok) campo.repo.agregarMedio(negocio.id, salida, "video")
    else {
        salida.delete()
        campo.avisar("No se pudo preparar el video; intenta grabarlo otra vez")
    }
}

private suspend fun bajarYReproducir(foto: Foto, context: Context, campo: CampoViewModel) {
    // A stored path is used only if its file still exists on the device.
    val local = foto.archivo?.let(::File)?.takeIf { it.exists() }
    if (local != null) { Medios.reproducir(context, local, foto.tipo); return }
    try {
        campo.avisar("Bajando…")
        // Download, save and play run in order; only ErrorApi is caught, so other exceptions reach
        // the caller's coroutine.
        val bytes = context.app.api.bajarArchivo(foto.id)
        val descargado = Medios.guardarBajado(context, foto.id, foto.tipo, bytes)
        Medios.reproducir(context, descargado, foto.tipo)
    } catch (e: ErrorApi) {
        campo.avisar("No se pudo bajar: ${e.message}")
    }
}

private suspend fun guardarAudio(campo: CampoViewModel, negocio: Negocio, archivo: File) {
    // The recorded file is registered under the business with type "audio".
    campo.repo.agregarMedio(negocio.id, archivo, "audio")
}

private suspend fun eliminarFoto(campo: CampoViewModel, negocio: Negocio, foto: Foto) {
    // Removal is by business id and item id, through the view model's repository.
    campo.repo.borrarFoto(negocio.id, foto.id)
}
