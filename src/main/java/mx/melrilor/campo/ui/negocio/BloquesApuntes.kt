/*
 * Holds fixed Spanish labels and icons as composable lambdas kept in object vals, so each lambda
 * is created once and the same instance can be handed to callers as slot content. Two shapes
 * appear: plain composables, and ones with a RowScope receiver that can only be invoked inside a
 * row scope. None takes parameters or reads state, so what each one draws never changes, and
 * colors come from Nx.
 */
package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAlarm
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.ui.tema.Nx

// Shared, non-capturing composable lambdas used by the notes screen
internal object BloquesApuntes {
    internal val `lambda$-2047139923`: @Composable () -> Unit = {
        Text("Llamar a la doctora, volver con la demo\u2026")
    }
    /**
     * The RowScope receiver lets this lambda fill a row-scoped slot, even though its body uses
     * nothing from that scope.
     */
    internal val botonCancelarRecordatorio: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
    internal val `lambda$1479303612`: @Composable () -> Unit = {
        Text("Otra fecha\u2026")
    }
    internal val botonCancelarBorrarApunte: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
    internal val `lambda$953408526`: @Composable () -> Unit = {
        Text("\u00bfQu\u00e9 hay que hacer?")
    }
    internal val `lambda$-1341901763`: @Composable () -> Unit = {
        Text("Poner recordatorio")
    }
    internal val botonGuardarRecordatorio: @Composable RowScope.() -> Unit = {
        Text("Guardar")
    }
    /**
     * The content description gives screen readers a label for this icon-only control, and the
     * muted tint keeps it visually secondary.
     */
    internal val `lambda$1271177865`: @Composable () -> Unit = {
        Icon(androidx.compose.material.icons.Icons.Default.Close, "Quitar recordatorio", Modifier.size(16.dp), Nx.muted)
    }
    internal val botonListo: @Composable RowScope.() -> Unit = {
        Text("Listo")
    }
    internal val tituloBorrarApunte: @Composable () -> Unit = {
        Text("\u00bfBorrar este apunte?")
    }
    /**
     * Nx.bad colors this label differently from the plain Cancelar labels.
     */
    internal val `lambda$604381065`: @Composable RowScope.() -> Unit = {
        Text("Borrar", color = Nx.bad)
    }
    /**
     * The icon passes a null description because the Text beside it already carries the label, and
     * the start padding spaces the text 8dp from the icon.
     */
    internal val `lambda$1133167988`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.AddAlarm, null, Modifier.size(18.dp))
        Text("Poner recordatorio", Modifier.padding(start = 8.dp))
    }
    internal val `lambda$-1027558792`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Borrar apunte", Modifier.size(16.dp), Nx.muted)
    }
    internal val `lambda$1195681112`: @Composable RowScope.() -> Unit = {
        Text("Guardar apunte")
    }
    internal val iconoDictar: @Composable () -> Unit = {
        Icon(Icons.Default.Mic, "Dictar con la voz", tint = Nx.cyan)
    }
    internal val `lambda$2015039004`: @Composable () -> Unit = {
        Text("Escribe o dicta lo que viste o te dijeron")
    }
}
