package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.origenDeFoto
import mx.melrilor.campo.ui.tema.Nx

/** Visor de foto a pantalla completa, con borrado. */
@Composable
private fun VisorFoto(foto: Foto, alCerrar: () -> Unit, alBorrar: () -> Unit, alLeer: () -> Unit) {
    // Survives recomposition but resets to false whenever the viewer leaves composition, so every
    // opening starts without the delete prompt.
    var confirmar by remember { mutableStateOf(false) }
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Children draw in order, so the buttons and caption sit on top of the image.
        Box(Modifier.fillMaxSize().background(Nx.Night)) {
            // Fit keeps the whole photo visible; leftover space shows the Night background.
            AsyncImage(
                model = origenDeFoto(foto),
                contentDescription = "Foto",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            Row(
                Modifier.align(Alignment.TopEnd).padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(onClick = alLeer) {
                    Icon(Icons.Filled.Description, contentDescription = "Leer con Cámara.ia", tint = Nx.Soft)
                }
                // Deleting takes two steps: this only raises the prompt below.
                IconButton(onClick = { confirmar = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Borrar", tint = Nx.Soft)
                }
                IconButton(onClick = alCerrar) {
                    Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Nx.Soft)
                }
            }
            // Null parts are dropped before joining, so no empty " · " segment appears; "por
            // subir" shows only while the photo is not uploaded.
            Text(
                listOfNotNull(nombreTipo(foto.tipo), foto.fecha.hace(), if (!foto.subida) "por subir" else null)
                    .joinToString(" · "),
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Nx.Soft,
            )
        }
    }
    // The Borrar button only calls alBorrar and leaves confirmar true, so the prompt stays until
    // the caller stops showing the viewer.
    if (confirmar) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            title = { Text("¿Borrar esta foto?") },
            confirmButton = { TextButton(onClick = alBorrar) { Text("Borrar") } },
            dismissButton = { TextButton(onClick = { confirmar = false }) { Text("Cancelar") } },
        )
    }
}
