/*
 * Holds fixed Compose content for a media recording section: button labels to record audio or
 * video, stop, delete and cancel, plus play and delete icons, a progress spinner and a recording
 * title. Each block is stored once in this object, so every caller gets the same lambda instance
 * to pass as a slot argument. The RowScope-typed blocks fit button content slots, and the plain
 * ones fit icon, indicator or title slots. Colors come from Nx.
 */
package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mx.melrilor.campo.ui.tema.Nx

// Shared button and dialog contents for the media section (audio/video recording).
internal object BloquesMediosSeccion {

    /**
     * The icon has no content description because the Text beside it gives the label. The 18dp
     * icon and 6dp text gap repeat in the video and stop buttons.
     */
    internal val `lambda$924699915`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Mic,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text("Grabar audio", Modifier.padding(start = 6.dp))
    }

    internal val `lambda$-58805502`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Videocam,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text("Grabar video", Modifier.padding(start = 6.dp))
    }

    /**
     * This delete label is text only, colored with Nx.bad.
     */
    internal val `lambda$-1848096401`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Borrar",
            color = Nx.bad
        )
    }

    internal val botonCancelarBorrarMedio: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * This icon stands alone without text, so it carries its own content description and keeps the
     * default icon size.
     */
    internal val iconoReproducir: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayCircle,
            contentDescription = "Reproducir",
            modifier = Modifier,
            tint = Nx.cyan
        )
    }

    /**
     * At 18dp with the muted tint, this delete icon is smaller and quieter than the play icon.
     */
    internal val `lambda$-154636693`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Borrar",
            modifier = Modifier.size(18.dp),
            tint = Nx.muted
        )
    }

    internal val `lambda$-247539859`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Stop,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text("Terminar", Modifier.padding(start = 6.dp))
    }

    internal val botonCancelarGrabacion: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * With no progress value given, the indicator spins indefinitely.
     */
    internal val `lambda$891201530`: @Composable () -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = Nx.bad,
            strokeWidth = 3.dp
        )
    }

    internal val tituloGrabandoAudio: @Composable () -> Unit = {
        Text("Grabando audio")
    }
}
