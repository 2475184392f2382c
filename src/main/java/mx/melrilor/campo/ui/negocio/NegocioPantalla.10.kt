package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.tema.Nx

@Composable
private fun DelDenue(n: Negocio) {
    // The section shows when the source is "denue" or an activity is present, so non-DENUE records
    // with an activity still get it.
    if (n.origen != "denue" && n.actividad == null) return
    val c = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        n.actividad?.let { Text(it, color = Nx.soft, style = MaterialTheme.typography.bodyMedium) }
        // Null fields drop out; if both are null the joined string is empty and the line is
        // hidden.
        val contacto = listOfNotNull(n.personal, n.correo).joinToString(" · ")
        if (contacto.isNotEmpty()) Text(contacto, color = Nx.muted, style = MaterialTheme.typography.bodySmall)
        n.web?.let { url ->
            TextButton(onClick = { Abrir.web(c, if (url.startsWith("http")) url else "https://$url") }) { Text(url) }
        }
        Text("Fuente: INEGI, DENUE", color = Nx.muted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun Botonera(busy: Boolean, onAccion: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The callback receives "volver" or "re_encuesta" as the action key.
        PpalBtn("Volver a iniciar", Modifier.weight(1f), { onAccion("volver") }, busy)
        OutlinedButton({ onAccion("re_encuesta") }, Modifier.weight(1f)) { Text("Re-encuesta") }
    }
}

/** Etiqueta-valor: un campo solo aparece si trae dato. */
@Composable
private fun Campo(etiqueta: String, valor: String?) {
    if (valor.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        // The fixed 110.dp label width keeps values aligned across rows.
        Text("$etiqueta", Modifier.width(110.dp), color = Nx.soft,
            style = MaterialTheme.typography.bodyMedium)
        Text(valor, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}
