package mx.melrilor.campo.ui.negocio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Fotos
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.getProducto
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.Etiqueta
import mx.melrilor.campo.ui.EstadoNegocio
import mx.melrilor.campo.ui.tema.Nx

// ── Componentes internos ────────────────────────────────────────────────────

/** Tipos de foto y su etiqueta legible. */
private val TIPOS_FOTO = listOf(
    "fachada" to "Fachada",
    "interior" to "Interior",
    "productos" to "Productos",
    "otra" to "Otra",
)

/** Nombre legible de un tipo de foto. */
fun nombreTipo(tipo: String): String = TIPOS_FOTO.firstOrNull { it.first == tipo }?.second ?: "Otra"

/**
 * Adds two buttons (camera, gallery) first. Then come the photos still waiting in the queue, and
 * then the business's saved images.
 */
private fun LazyListScope.fotosRow(
    m: NegocioViewModel,
    negocio: Negocio?,
    ctx: Context,
    pendingUri: MutableState<Uri?>,
    camara: ManagedActivityResultLauncher<Uri, Boolean>,
    galeria: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    fotoVer: MutableState<Foto?>,
) {
    item {
        // The lambda is remembered so each recomposition does not create a new one. A new file is
        // still created on every tap, because `nuevoArchivo` is called inside the lambda body.
        val alTomar = remember(ctx, pendingUri, camara) {
            {
                val uri = Fotos.nuevoArchivo(ctx)
                // The camera result only reports success as a Boolean, not the Uri. So the target
                // Uri is stored before launching, so the result handler can find the file.
                setUri(pendingUri, uri)
                camara.launch(uri)
            }
        }
        BotonFoto("Tomar foto", Icons.Filled.CameraAlt, alTomar)
    }
    item {
        val alElegir = remember(galeria) {
            {
                galeria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }
        BotonFoto("Galería", Icons.Filled.PhotoLibrary, alElegir)
    }

    // Takes a snapshot of the queue for this composition. Queued items have no key, so they are
    // matched by position, and tapping them does nothing.
    val cola = m.fotosEnEspera.toList()
    items(cola) { f ->
        val foto = Foto(
            id = f.id,
            negocioId = f.negocioId,
            url = f.uri.toString(),
            subida = false,
            timestamp = f.timestamp,
        )
        FotoMiniatura(foto, onTap = {})
    }

    // Sólo las fotos que son imagen; el resto de archivos no se muestran aquí.
    val fotos = (negocio?.fotos ?: emptyList()).filter { it.esImagen }
    // Ids are used as lazy-list keys, so two saved photos with the same id would break the list.
    items(fotos, key = { it.id }) { f ->
        FotoMiniatura(f, onTap = { setFoto(fotoVer, f) })
    }
}

// ── Acciones de contacto / visita / mercado ─────────────────────────────────

/** WhatsApp al teléfono editado en el formulario. */
private fun enviarPorWhatsApp(vm: CampoViewModel, ctx: Context, f: Formulario, phone: String) {
    vm.escribirPorWhatsApp(ctx, phone, f.nombre, productoDelForm(f))
}

/** Manda el mensaje con el producto del negocio. */
private fun enviarNegocioPorWhatsApp(vm: CampoViewModel, ctx: Context, phone: String, neg: Negocio) {
    vm.escribirPorWhatsApp(ctx, phone, neg.nombre, neg.getProducto())
}

/** WhatsApp al teléfono del formulario. */
private fun enviarTelefonoPorWhatsApp(vm: CampoViewModel, ctx: Context, f: Formulario) {
    vm.escribirPorWhatsApp(ctx, f.telefono, f.nombre, productoDelForm(f))
}

/** WhatsApp al número de WhatsApp del formulario. */
private fun enviarWhatsAppDelForm(vm: CampoViewModel, ctx: Context, f: Formulario) {
    vm.escribirPorWhatsApp(ctx, f.whatsapp, f.nombre, productoDelForm(f))
}

/** Abre la navegación hacia el negocio. */
private fun navegarANegocio(ctx: Context, neg: Negocio) {
    Abrir.navegar(ctx, Punto(neg.lat, neg.lng), false)
}

/** Agrega o quita el negocio del carrito. */
private fun alternarCarrito(vm: CampoViewModel, neg: Negocio) {
    vm.alternarCarrito(neg.id)
}

/** Abre el negocio en Google Maps. */
private fun verEnMapas(
    antes: () -> Unit,
    ctx: Context,
    neg: Negocio,
) {
    // `antes` runs before the external app opens.
    antes()
    Abrir.verEnGoogleMaps(ctx, Punto(neg.lat, neg.lng), neg.nombre)
}

/** Abre Street View en la ubicación del negocio. */
private fun verCalle(
    antes: () -> Unit,
    ctx: Context,
    neg: Negocio,
) {
    antes()
    Abrir.verLaCalle(ctx, Punto(neg.lat, neg.lng))
}

/** Elige el giro; tocar el giro ya elegido lo quita. */
private fun elegirGiro(f: Formulario, actual: TipoNegocio?, tipo: TipoNegocio) {
    // An empty string means no giro is selected.
    f.giro = if (actual == tipo) "" else tipo.nombre
}

private fun elegirEstado(f: Formulario, estado: EstadoNegocio) {
    f.estado = estado.id
}

private fun actualizarTexto(texto: String, estado: MutableState<String>) {
    setTexto(estado, texto)
}

private fun setActivo(estado: MutableState<Boolean>, activo: Boolean) {
    estado.value = activo
}

private val MutableState<Boolean>.activo: Boolean
    get() = value

/** Registra la visita, cierra el diálogo y avisa si quedó en línea o en el teléfono. */
private fun anotarVisita(
    m: NegocioViewModel,
    vm: CampoViewModel,
    mostrarVisita: MutableState<Boolean>,
    estado: String,
    resultado: String,
    nota: String?,
    extra: String?,
    marcar: Boolean,
) {
    // The notice is only shown inside the callback. Whether it says online or saved-on-phone
    // depends on `enLinea` at that moment, not when the visit was started.
    m.registrarVisita(null, estado, resultado, nota, extra, marcar) {
        setMostrarVisita(mostrarVisita, false)
        vm.avisar(
            if (vm.enLinea) "Visita anotada"
            else "Visita guardada en el teléfono; sube cuando haya señal"
        )
    }
}

/** Manda el producto al Hub, cierra el diálogo y avisa. */
private fun mandarAlHub(
    m: NegocioViewModel,
    vm: CampoViewModel,
    mostrarHub: MutableState<Boolean>,
    productoId: String,
) {
    m.mandarAlHub(productoId) {
        setMostrarHub(mostrarHub, false)
        vm.avisar(if (vm.enLinea) "Mandado al Hub" else "Se manda al Hub en cuanto haya señal")
    }
}

private fun borrarFoto(m: NegocioViewModel, foto: Foto, fotoVer: MutableState<Foto?>) {
    m.borrarFoto(foto.id)
    setFoto(fotoVer, null)
}

/**
 * The dialog closes before `borrar` starts, so it never waits for the result.
 */
private fun confirmarBorrar(m: NegocioViewModel, alTerminar: () -> Unit, mostrarBorrar: MutableState<Boolean>) {
    setMostrarBorrar(mostrarBorrar, false)
    m.borrar(alTerminar)
}

/**
 * The dialog closes before saving starts. `alTerminar` is handed to `guardar` unchanged.
 */
private fun confirmarGuardar(m: NegocioViewModel, alTerminar: () -> Unit, mostrarGuardar: MutableState<Boolean>) {
    setMostrarGuardar(mostrarGuardar, false)
    m.guardar(alTerminar)
}

private fun salirSinGuardar(alSalir: () -> Unit, mostrarGuardar: MutableState<Boolean>) {
    setMostrarGuardar(mostrarGuardar, false)
    alSalir()
}

/**
 * The first product captured in the form wins. Otherwise the default product for the form's giro
 * is used. The result is null when there are no products and `TipoNegocio.en` finds no type for
 * the giro.
 */
private fun productoDelForm(f: Formulario): String? =
    f.productos.firstOrNull() ?: TipoNegocio.en(f.giro)?.productoId

@Composable
private fun ScoreYVerificacion(neg: Negocio) {
    // Only levels A and B get their own colour. Any other value uses the muted colour.
    val scoreColor = when (neg.scoreNivel) {
        "A" -> Nx.ok; "B" -> Nx.cyan; else -> Nx.muted
    }
    // Two different sources both show as "Verificado". Any unlisted value, including null, shows
    // as pending.
    val (verLabel, verColor) = when (neg.nivelVerificacion) {
        "verificado_web" -> "Verificado" to Nx.ok
        "verificado_campo" -> "Verificado en campo" to Nx.ok
        "proporcionado_usuario" -> "Capturado en campo" to Nx.cyan
        "verificado_directorio" -> "Verificado" to Nx.ok
        else -> "Pendiente de verificar" to Nx.warn
    }
    FlowRow(
        modifier = Modifier.padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Etiqueta("${neg.scoreTotal} pts · Nivel ${neg.scoreNivel}", scoreColor)
        Etiqueta(verLabel, verColor)
        // The city tag is left out when there is no city.
        neg.ciudad?.let { Etiqueta(it, Nx.soft) }
    }
}
