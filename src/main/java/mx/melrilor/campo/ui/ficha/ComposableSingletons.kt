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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$FichaTecnicaHojaKt` {
    /**
     * The key must stay unique among these instances so Compose can match the group; the body
     * reads no state, hence tracked = false.
     */
    internal val `lambda$-1002731407`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            key = -1002731407,
            tracked = false,
        ) @Composable { _: RowScope ->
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
        } as Function3<RowScope, Composer, Int, Unit>
    internal val `lambda$1974015411`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            key = 1974015411,
            tracked = false,
        ) @Composable { _: RowScope ->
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
        } as Function3<RowScope, Composer, Int, Unit>
}
