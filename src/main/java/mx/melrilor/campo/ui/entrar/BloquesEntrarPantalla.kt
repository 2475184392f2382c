package mx.melrilor.campo.ui.entrar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bloques fijos de [EntrarPantalla]: etiquetas y contenidos de botones que no dependen del estado.
 */

/** Etiqueta del campo de correo. */
internal val etiquetaCorreo: @Composable () -> Unit = {
    Text("Correo")
}

/** Etiqueta del campo de contraseña. */
internal val etiquetaContrasena: @Composable () -> Unit = {
    Text("Contraseña")
}

/** Contenido del botón para seguir sin cuenta. */
internal val contenidoSinCuenta: @Composable RowScope.() -> Unit = {
    Text("Usar sin cuenta por ahora")
}

/** Contenido del botón para configurar el servidor. */
internal val contenidoServidor: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Dns, contentDescription = null, modifier = Modifier.size(16.dp))
    Text("Configurar servidor", modifier = Modifier.padding(start = 6.dp))
}
