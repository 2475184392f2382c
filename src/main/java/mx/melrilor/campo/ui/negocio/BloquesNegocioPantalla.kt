/*
 * Holds ready-made Compose slot contents for the business screen: icons and short Spanish labels
 * for the top bar, action buttons, contact chips and confirmation dialogs. Each value is a
 * composable lambda created once, when the object is first used, so a screen can pass the same
 * instance on every recomposition instead of building a new lambda each time. Values with a
 * RowScope receiver fit slots that lay out their content in a row, such as Material 3 button
 * content. Plain values fit icon, title and text slots. Nothing here holds state or reads input;
 * the caller decides when each value is shown and what a click does.
 */
package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Directions
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Streetview
import androidx.compose.material.icons.filled.Whatsapp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.ui.tema.Nx

/**
 * It has only immutable vals, so any number of composables can use the object at the same time.
 */
object BloquesNegocioPantalla {
    /**
     * This icon has a content description because it stands alone in a button, and screen readers
     * need a spoken label for it.
     */
    val `lambda-1`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Regresar",
        )
    }

    val `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = "Más opciones",
        )
    }

    /**
     * Pairs with `lambda-4` as a menu item label and its leading icon.
     */
    val `lambda-3`: @Composable () -> Unit = @Composable {
        Text("Borrar negocio")
    }

    /**
     * The description is null because the `lambda-3` text beside it already names the action.
     */
    val `lambda-4`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
        )
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text("Anotar visita")
    }

    /**
     * Icon and label share one row, and the 8.dp start padding on the text is what separates it
     * from the 18.dp icon.
     */
    val botonDiscurso: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text("Discurso", modifier = Modifier.padding(start = 8.dp))
    }

    val botonFichaTecnica: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Assignment,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Text("Ficha técnica", modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * The text and the icon are separate values, so a chip or list item can place them in its own
     * label and leading-icon slots.
     */
    val textoLlamar: @Composable () -> Unit = @Composable {
        Text("Llamar")
    }

    val iconoLlamar: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Phone,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val textoWhatsApp: @Composable () -> Unit = @Composable {
        Text("WhatsApp")
    }

    /**
     * This icon is tinted with Nx.ok, while the call, directions, map and street icons keep the
     * default content color.
     */
    val iconoWhatsApp: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Whatsapp,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Nx.ok
        )
    }

    val textoComoLlegar: @Composable () -> Unit = @Composable {
        Text("Cómo llegar")
    }

    val iconoComoLlegar: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Directions,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * Text and icon pair for the map action; the 18.dp size matches the other chip icons.
     */
    val textoVerEnMaps: @Composable () -> Unit = @Composable {
        Text("Ver en Google Maps")
    }

    val iconoVerEnMaps: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Map,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    val textoVerLaCalle: @Composable () -> Unit = @Composable {
        Text("Ver la calle")
    }

    val iconoVerLaCalle: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Streetview,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * It has the same icon, description and tint as iconoWhatsAppDelFormulario and
     * iconoWhatsAppLeido. They are separate values, so changing one leaves the others unchanged.
     */
    val iconoWhatsAppTelefono: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Whatsapp,
            contentDescription = "Escribirle por WhatsApp",
            tint = Nx.ok
        )
    }

    val iconoWhatsAppDelFormulario: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Whatsapp,
            contentDescription = "Escribirle por WhatsApp",
            tint = Nx.ok
        )
    }

    /**
     * With the next three values, this reads as a delete confirmation: the confirm label, cancel,
     * title and body. The confirm label uses Nx.bad, like the other destructive labels here.
     */
    val `lambda-20`: @Composable RowScope.() -> Unit = @Composable {
        Text("Borrar", color = Nx.bad)
    }

    val `lambda-21`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }

    val `lambda-22`: @Composable () -> Unit = @Composable {
        Text("¿Borrar este negocio?")
    }

    /**
     * The body tells the user that the business's photos and visits are deleted while its Hub
     * contact stays. Keep this wording in step with what the delete action actually removes.
     */
    val `lambda-23`: @Composable () -> Unit = @Composable {
        Text("Se borran sus fotos y visitas. Si ya está en el Hub, su contacto se queda allá.")
    }

    /**
     * Save, discard, title and question for leaving with unsaved changes. Discard is the
     * destructive choice, so it is the one colored with Nx.bad.
     */
    val `lambda-24`: @Composable RowScope.() -> Unit = @Composable {
        Text("Guardar")
    }

    val `lambda-25`: @Composable RowScope.() -> Unit = @Composable {
        Text("Descartar", color = Nx.bad)
    }

    val `lambda-26`: @Composable () -> Unit = @Composable {
        Text("Tienes cambios sin guardar")
    }

    val `lambda-27`: @Composable () -> Unit = @Composable {
        Text("¿Los guardas antes de salir?")
    }

    /**
     * Icon-only close button, so its description is the only label that accessibility services
     * get.
     */
    val `lambda-28`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
        )
    }

    val `lambda-29`: @Composable RowScope.() -> Unit = @Composable {
        Text("Usar")
    }

    val iconoWhatsAppLeido: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Whatsapp,
            contentDescription = "Escribirle por WhatsApp",
            tint = Nx.ok
        )
    }

    /**
     * This is an icon-only button, so the description carries the action for accessibility. The
     * Nx.cyan tint sets it apart from the Nx.bad delete icon in `lambda-32`.
     */
    val `lambda-31`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.DocumentScanner,
            contentDescription = "Leer teléfono y nombre de esta foto",
            tint = Nx.cyan
        )
    }

    val `lambda-32`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Borrar foto",
            tint = Nx.bad
        )
    }

    val `lambda-33`: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
            tint = Nx.ice
        )
    }

    /**
     * It has the same wording as `lambda-20` and `lambda-21`, but it pairs with the photo title in
     * `lambda-36` instead of the business dialog.
     */
    val `lambda-34`: @Composable RowScope.() -> Unit = @Composable {
        Text("Borrar", color = Nx.bad)
    }

    val `lambda-35`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }

    val `lambda-36`: @Composable () -> Unit = @Composable {
        Text("¿Borrar esta foto?")
    }

    /**
     * The label comes first and the 16.dp icon follows it, so the start padding sits on the icon
     * rather than the text. This is the reverse of the other icon buttons here.
     */
    val `lambda-37`: @Composable RowScope.() -> Unit = @Composable {
        Text("Abrir en el Hub")
        Icon(
            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 4.dp)
                .size(16.dp)
        )
    }

    /**
     * Here the icon leads, so the 8.dp padding goes back onto the text.
     */
    val `lambda-38`: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text("Mandar al Hub", modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * Confirm, cancel and title for sending to the Hub; the title repeats the `lambda-38` button
     * text.
     */
    val `lambda-39`: @Composable RowScope.() -> Unit = @Composable {
        Text("Mandar")
    }

    val `lambda-40`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }

    val `lambda-41`: @Composable () -> Unit = @Composable {
        Text("Mandar al Hub")
    }

    val `lambda-42`: @Composable RowScope.() -> Unit = @Composable {
        Text("Usar esta")
    }

    /**
     * It uses a smaller 16.dp icon with a 6.dp gap, tighter than the 18.dp icon and 8.dp gap of
     * the Discurso and Ficha técnica buttons.
     */
    val `lambda-43`: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.GpsFixed,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text("Fijar con GPS", modifier = Modifier.padding(start = 6.dp))
    }

    /**
     * The labels Acomodar, Cancelar and Usar este punto are standalone row contents; the caller
     * decides which dialog or sheet shows them and what each one does.
     */
    val `lambda-44`: @Composable RowScope.() -> Unit = @Composable {
        Text("Acomodar")
    }

    val `lambda-45`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }

    val `lambda-46`: @Composable RowScope.() -> Unit = @Composable {
        Text("Usar este punto")
    }
}
