package mx.melrilor.campo.ui.discurso

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Whatsapp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bloques fijos de [DiscursoHoja]: etiquetas y contenidos de botones que no dependen del estado.
 */

/** Etiqueta del campo de nota libre. */
internal val etiquetaNota: @Composable () -> Unit = {
    Text("Lo que viste o te dijeron (opcional)")
}

/** Contenido del botón para copiar el discurso. */
internal val contenidoCopiar: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
    Text("Copiar", modifier = Modifier.padding(start = 6.dp))
}

/** Contenido del botón para mandar el discurso por WhatsApp. */
internal val contenidoWhatsApp: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Whatsapp, contentDescription = null, modifier = Modifier.size(18.dp))
    Text("Mandar por WhatsApp", modifier = Modifier.padding(start = 8.dp))
}

/** Contenido del botón para pedir otra versión del discurso. */
internal val contenidoOtraVersion: @Composable RowScope.() -> Unit = {
    Text("Otra versión")
}
