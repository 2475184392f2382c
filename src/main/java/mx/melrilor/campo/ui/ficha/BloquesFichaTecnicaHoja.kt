package mx.melrilor.campo.ui.ficha

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object BloquesFichaTecnicaHoja {
    internal val contenidoCompartir: @Composable RowScope.() -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // The icon has no description because this label names the action; 6 dp start padding
            // spaces it from the 18 dp icon.
            Text(
                text = "Compartir",
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    internal val contenidoActualizar: @Composable RowScope.() -> Unit = @Composable {
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            // Same icon size and spacing as Compartir, so both buttons line up.
            Text(
                text = "Actualizar",
                modifier = Modifier.padding(start = 6.dp),
            )
        }
}
