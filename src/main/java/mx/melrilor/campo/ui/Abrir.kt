package mx.melrilor.campo.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.net.toUri
import mx.melrilor.campo.rutas.Punto

/** Paquete de Google Maps, para abrir las URI de mapas en esa app. */
private const val GOOGLE_MAPS = "com.google.android.apps.maps"

/**
 * Punto único para abrir links y apps del teléfono.
 *
 * Casi todo es un [Intent] hacia una app que el usuario ya tiene instalada.
 * Si no hay app que lo resuelva, se avisa con un mensaje o se abre la
 * alternativa en la web.
 */
object Abrir {

    // ─── PRIVADO ─────────────────────────────────────────────────────────────

    /** Lanza el intent y, si no hay app que lo resuelva, avisa en vez de fallar. */
    private fun lanzar(context: Context, intent: Intent, siFalla: String) {
        try {
            // The flag lets this start from a context that is not an Activity. Without it,
            // startActivity throws from such a context.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // Only a missing app is caught. Any other exception from startActivity still
            // propagates.
            Toast.makeText(context, siFalla, Toast.LENGTH_LONG).show()
        }
    }

    // ─── LLAMAR ──────────────────────────────────────────────────────────────

    /**
     * Abre el marcador con el número listo (no lo marca solo). Conserva los
     * dígitos y el "+", para no perder el prefijo internacional.
     */
    fun llamar(context: Context, telefono: String) {
        // Spaces, dashes and parentheses are dropped: "(443) 123-4567" becomes "4431234567".
        val numero = telefono.filter { it.isDigit() || it == '+' }
        val uri = "tel:$numero".toUri()
        lanzar(
            context,
            Intent(Intent.ACTION_DIAL, uri),
            "No hay app para llamar",
        )
    }

    // ─── WHATSAPP ────────────────────────────────────────────────────────────

    /**
     * Abre WhatsApp en la conversación de [telefono] por medio de `wa.me`,
     * con el mensaje ya escrito si se lo pasamos.
     */
    fun whatsapp(context: Context, telefono: String, mensaje: String? = null) {
        // A null here means the digit count matched no known form. Nothing is launched, only the
        // toast.
        val numero = telefonoWhatsApp(telefono)
        if (numero == null) {
            Toast.makeText(
                context,
                "El teléfono no parece de WhatsApp: revisa que tenga 10 dígitos",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        val uri = "https://wa.me/$numero".toUri().buildUpon()
        // appendQueryParameter encodes the message. A null message omits the text parameter, but
        // an empty one still adds it.
        if (mensaje != null) uri.appendQueryParameter("text", mensaje)
        lanzar(context, Intent(Intent.ACTION_VIEW, uri.build()), "No se pudo abrir WhatsApp")
    }

    // ─── ENLACES ─────────────────────────────────────────────────────────────

    /** Abre un enlace en el navegador o en la app que lo maneje. */
    fun web(context: Context, url: String) {
        lanzar(context, Intent(Intent.ACTION_VIEW, url.toUri()), "No se pudo abrir el enlace")
    }

    // ─── GOOGLE MAPS ─────────────────────────────────────────────────────────

    /**
     * Abre una URI directamente en Google Maps, fijando el paquete; si la app
     * no está instalada, abre [enLaWeb] como respaldo.
     */
    private fun enGoogleMaps(context: Context, uri: String, enLaWeb: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri())
            .setPackage(GOOGLE_MAPS)
        // With the package fixed, the intent resolves only if Maps is installed. Checking first
        // lets us fall back to the web link instead of the toast.
        if (intent.resolveActivity(context.packageManager) != null) {
            // The app resolved just above, so the empty failure text is not expected to show.
            lanzar(context, intent, "")
        } else {
            // Sin Google Maps: se abre en el navegador, como cualquier link.
            lanzar(context, Intent(Intent.ACTION_VIEW, enLaWeb), "No se pudo abrir Google Maps")
        }
    }

    /** Inicia la navegación de Google Maps hacia [destino], a pie o en coche. */
    fun navegar(context: Context, destino: Punto, aPie: Boolean) {
        val modo = if (aPie) "w" else "d"
        // Doubles print with a dot decimal regardless of locale, so the coordinates stay valid in
        // the URI.
        val uri = "google.navigation:q=${destino.lat},${destino.lng}&mode=$modo"
        val intent = Intent(Intent.ACTION_VIEW, uri.toUri()).setPackage(GOOGLE_MAPS)
        if (intent.resolveActivity(context.packageManager) != null) {
            lanzar(context, intent, "")
        } else {
            // Sin Google Maps se abre la ruta en la web hacia el mismo destino.
            rutaCompleta(context, listOf(destino), aPie)
        }
    }

    /** Abre el sitio en Google Maps, con su ubicación. */
    fun verEnGoogleMaps(context: Context, lugar: Punto, nombre: String?) {
        val coordenadas = "${lugar.lat},${lugar.lng}"
        // A null or blank name falls back to the coordinates as the label.
        val etiqueta = nombre?.trim()?.takeIf(String::isNotEmpty) ?: coordenadas
        val enLaWeb = "https://www.google.com/maps/search/".toUri().buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("query", coordenadas)
            .build()
        // The label is encoded because it goes inside the query of the geo URI.
        enGoogleMaps(context, "geo:$coordenadas?q=${Uri.encode(etiqueta)}", enLaWeb)
    }

    /**
     * Abre Street View sobre el lugar. El respaldo abre la misma vista en la
     * versión web.
     */
    fun verLaCalle(context: Context, lugar: Punto) {
        val coordenadas = "${lugar.lat},${lugar.lng}"
        val enLaWeb = "https://www.google.com/maps/@".toUri().buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("map_action", "pano")
            .appendQueryParameter("viewpoint", coordenadas)
            .build()
        enGoogleMaps(context, "google.streetview:cbll=$coordenadas", enLaWeb)
    }

    /**
     * Abre una ruta completa entre varios puntos, en orden. El último es el
     * destino final y el resto son paradas intermedias; se toman hasta 10.
     */
    fun rutaCompleta(context: Context, paradas: List<Punto>, aPie: Boolean) {
        // An empty list opens nothing and shows no message.
        if (paradas.isEmpty()) return
        // Points past the tenth are dropped silently. With 12 stops, the first 9 become waypoints
        // and the 10th is the destination.
        val tramo = paradas.take(10)
        fun coord(p: Punto) = "${p.lat},${p.lng}"
        val uri = "https://www.google.com/maps/dir/".toUri().buildUpon()
            .appendQueryParameter("api", "1")
            .appendQueryParameter("destination", coord(tramo.last()))
        if (tramo.size > 1) {
            uri.appendQueryParameter(
                "waypoints",
                tramo.dropLast(1).joinToString("|", transform = ::coord),
            )
        }
        uri.appendQueryParameter("travelmode", if (aPie) "walking" else "driving")
        lanzar(context, Intent(Intent.ACTION_VIEW, uri.build()), "No se pudo abrir Google Maps")
    }
}
