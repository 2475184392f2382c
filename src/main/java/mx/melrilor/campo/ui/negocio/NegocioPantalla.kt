/*
 * Builds the screen that creates a new business or edits a saved one. NegocioPantalla gets a
 * NegocioViewModel, looks up the stored business in CampoViewModel by the view model's id, and
 * hands the editable form to ContenidoNegocio. The screen also draws a bottom bar for visit,
 * delete and save. Photos from the camera or gallery launchers go to NegocioViewModel.agregarFoto
 * with the photo type chosen at that moment, and they show as queued thumbnails until the business
 * is saved. Every dialog and sheet is controlled by a MutableState flag owned by NegocioPantalla;
 * child composables only flip these flags, and the small top-level helpers reset them around
 * view-model calls. Leaving with edits or queued photos, by the arrow or by system back, goes
 * through salir or the BackHandler to a confirmation dialog.
 */
package mx.melrilor.campo.ui.negocio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.*
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Fotos
import mx.melrilor.campo.datos.LecturaFachada
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.datos.TelefonoLeido
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.formatoTelefono
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.ChipsProductos
import mx.melrilor.campo.ui.Dato
import mx.melrilor.campo.ui.EstadoNegocio
import mx.melrilor.campo.ui.EstadoVisita
import mx.melrilor.campo.ui.Etiqueta
import mx.melrilor.campo.ui.IndicadorSync
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.discurso.DiscursoHoja
import mx.melrilor.campo.ui.ficha.FichaTecnicaHoja
import mx.melrilor.campo.ui.ficha.encaje
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.icono
import mx.melrilor.campo.ui.mapa.MapaLibre
import mx.melrilor.campo.ui.mapa.coleccion
import mx.melrilor.campo.ui.mapa.mostrarMiUbicacion
import mx.melrilor.campo.ui.mapa.poner
import mx.melrilor.campo.ui.mapa.punto
import mx.melrilor.campo.ui.mexico
import mx.melrilor.campo.ui.nombresDeProductos
import mx.melrilor.campo.ui.origenDeFoto
import mx.melrilor.campo.ui.telefonoWhatsApp
import mx.melrilor.campo.ui.tema.Nx
import mx.melrilor.campo.ui.visita.VisitaHoja
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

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
 * A null negocioId opens the screen in "new" mode. puntoNuevo, nombreNuevo and lugarId are used
 * only when the view model is created. The business shown is looked up by vm.id on every
 * recomposition, not by negocioId. While that lookup returns null, the screen hides delete, keeps
 * "Registrar visita" disabled and always enables the save button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NegocioPantalla(
    model: CampoViewModel,
    negocioId: String?,
    puntoNuevo: LatLng? = null,
    nombreNuevo: String = "",
    lugarId: String? = null,
    alVolver: () -> Unit,
) {
    val context = LocalContext.current
    // The viewModel initializer runs only when this ViewModelStoreOwner has no NegocioViewModel
    // yet. Arguments that change later, such as a new puntoNuevo, never reach the view model that
    // already exists.
    val vm: NegocioViewModel = viewModel {
        crearNegocioViewModel(context, negocioId, puntoNuevo, nombreNuevo, lugarId, model, this)
    }
    // A null value here is what every later `negocio != null` check tests, so it switches the
    // whole screen between creating and editing.
    val negocio = model.negocio(vm.id)
    val productos = model.config.productos
    // form is the view model's own Formulario; the field callbacks below write straight into it.
    val form = vm.form

    // A business that already has photos most likely still needs interior shots.
    val tipo = rememberSaveable {
        // The initializer runs only once, and rememberSaveable keeps the result across recreation.
        // Example: a saved business with one image photo starts on "interior"; a new business has
        // a null negocio, orEmpty gives an empty list, and the type starts on "fachada".
        mutableStateOf(if (negocio?.fotos.orEmpty().any { it.esImagen }) "interior" else "fachada")
    }
    // Holds the URI of the file created for a camera capture that is still in progress. It is
    // saveable, because the activity may be recreated while the camera app is in front, and the
    // result callback still needs the URI.
    val fotoUri = rememberSaveable { mutableStateOf<Uri?>(null) }

    // ok says whether the camera wrote the picture. alTomarFoto reads the pending URI and the
    // current type, and then the URI is cleared so a later result cannot reuse a stale file.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        alTomarFoto(vm, context, fotoUri, tipo, ok)
        fotoUri.value = null
    }
    // PickVisualMedia returns null when nothing is picked; alElegirFoto ignores that case.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        alElegirFoto(vm, tipo, uri)
    }

    // Plain remember, unlike tipo and fotoUri, so open sheets and dialogs close if the activity is
    // recreated.
    val verVisita = remember { mutableStateOf(false) }
    val verDiscurso = remember { mutableStateOf(false) }
    val verFicha = remember { mutableStateOf(false) }
    val verHub = remember { mutableStateOf(false) }
    val mostrarBorrar = remember { mutableStateOf(false) }
    val avisoSalida = remember { mutableStateOf(false) }
    var menuAbierto by remember { mutableStateOf(false) }
    // A non-null photo here opens VisorFoto for it; setting it to null closes the viewer.
    val fotoVista = remember { mutableStateOf<Foto?>(null) }

    // Disabled when nothing is pending, so system back falls through to normal navigation. Same
    // condition as salir(); keep the two in step.
    BackHandler(enabled = vm.cambiado || vm.fotosEnEspera.isNotEmpty()) { avisoSalida.value = true }

    // Keyed on vm.error, so each new non-null error is shown once through model.avisar and then
    // cleared. Clearing restarts the effect with null, and that run does nothing.
    LaunchedEffect(vm.error) {
        vm.error?.let {
            model.avisar(it)
            vm.error = null
        }
    }

    // The Scaffold padding is passed down to ContenidoNegocio so the scrolling body stays clear of
    // both bars.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        negocio?.nombre ?: "Nuevo negocio",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { salir(vm, alVolver, avisoSalida) }) {
                        // The arrow goes through salir, the same check the BackHandler uses, so
                        // both ways out ask for confirmation under the same conditions.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                actions = {
                    IndicadorSync(model)
                    if (negocio != null) {
                        // The Box anchors the DropdownMenu to the icon button. The menu exists
                        // only for a saved business, because a new one has nothing to delete.
                        Box {
                            IconButton(onClick = { menuAbierto = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Más opciones")
                            }
                            DropdownMenu(expanded = menuAbierto, onDismissRequest = { menuAbierto = false }) {
                                // The item only closes the menu and raises the confirmation flag;
                                // deletion happens in confirmarBorrar.
                                DropdownMenuItem(
                                    text = { Text("Eliminar negocio") },
                                    onClick = {
                                        menuAbierto = false
                                        mostrarBorrar.value = true
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Nx.night),
            )
        },
        bottomBar = {
            Surface(color = Nx.navy) {
                Column(Modifier.fillMaxWidth()) {
                    // Enabled only for a saved business while vm.cambiado is false. For example,
                    // after editing the phone, the visit button stays disabled until the changes
                    // are saved.
                    Button(
                        onClick = { verVisita.value = true },
                        enabled = negocio != null && !vm.cambiado,
                        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp),
                    ) {
                        Text("Registrar visita")
                    }
                    // The save and delete row sits under the visit button inside the same bottom
                    // Surface.
                    filaDeBotones(negocio, vm, mostrarBorrar)
                }
            }
        },
    ) { padding ->
        ContenidoNegocio(
            context, fotoUri, camara, galeria, vm, negocio, model, form, productos,
            tipo, fotoVista, verDiscurso, verFicha, verHub, padding,
        )
    }

    // Each sheet is composed only while its flag is set and the business exists. The close
    // callbacks reset the flag, which removes the sheet from composition.
    if (verVisita.value && negocio != null) {
        VisitaHoja(
            negocio,
            productos,
            model.enLinea,
            { verVisita.value = false },
        ) { estadoVisita, notas, producto, resultado, alHub ->
            anotarVisita(vm, model, verVisita, estadoVisita, notas, producto, resultado, alHub)
        }
    }

    if (verDiscurso.value && negocio != null) {
        DiscursoHoja(model, negocio) { verDiscurso.value = false }
    }

    if (verFicha.value && negocio != null) {
        FichaTecnicaHoja(model, negocio) { verFicha.value = false }
    }

    if (verHub.value && negocio != null) {
        // The dialog starts with the business's stored product selected; mandarAlHub closes it
        // once the view model finishes.
        DialogoHub(productos, negocio.producto, { verHub.value = false }) { producto ->
            mandarAlHub(vm, model, verHub, producto)
        }
    }

    // The viewer gets three callbacks: close, delete, and read. The read callback starts
    // vm.leerFoto and closes the viewer, so the body showing vm.leyendo and vm.lectura is visible
    // again.
    fotoVista.value?.let { foto ->
        VisorFoto(
            foto,
            { fotoVista.value = null },
            { borrarFoto(vm, foto, fotoVista) },
            {
                vm.leerFoto(foto)
                fotoVista.value = null
            },
        )
    }

    if (mostrarBorrar.value) {
        // Dismissing or pressing Cancelar only lowers the flag; deletion happens only through
        // confirmarBorrar.
        AlertDialog(
            onDismissRequest = { mostrarBorrar.value = false },
            confirmButton = {
                TextButton(onClick = { confirmarBorrar(vm, alVolver, mostrarBorrar) }) {
                    Text("Eliminar")
                }
            },
            dismissButton = {
                TextButton(onClick = { mostrarBorrar.value = false }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Eliminar negocio") },
            text = { Text("¿Seguro que quieres eliminar este negocio?") },
        )
    }

    if (avisoSalida.value) {
        // "Guardar y salir" leaves only once the save is done; a failed check keeps the screen.
        // "Salir sin guardar" leaves without calling guardar.
        AlertDialog(
            onDismissRequest = { avisoSalida.value = false },
            confirmButton = {
                TextButton(onClick = { confirmarGuardar(vm, alVolver, avisoSalida) }) {
                    Text("Guardar y salir")
                }
            },
            dismissButton = {
                TextButton(onClick = { salirSinGuardar(alVolver, avisoSalida) }) {
                    Text("Salir sin guardar")
                }
            },
            title = { Text("Cambios sin guardar") },
            text = { Text("Hay cambios o fotos pendientes. ¿Quieres guardarlos antes de salir?") },
        )
    }
}

/**
 * Builds the view model from the application, the seed values, and CampoViewModel's ladaActual and
 * territorioActivo. All of these are read once at creation time.
 */
private fun crearNegocioViewModel(
    context: Context,
    id: String?,
    punto: LatLng?,
    nombre: String,
    lugarId: String?,
    model: CampoViewModel,
    extras: CreationExtras,
): NegocioViewModel =
    NegocioViewModel(
        context.app,
        id,
        punto,
        nombre,
        lugarId,
        model.ladaActual,
        model.territorioActivo,
    )

/**
 * These read the state when they are called, which is when the launcher result arrives. So the
 * photo type is whatever chip is selected at that moment, not when the camera was opened.
 */
private fun valorTexto(estado: MutableState<String>): String = estado.value
private fun valorUri(estado: MutableState<Uri?>): Uri? = estado.value

// Resultado de la cámara: si la foto no se tomó, se descarta el archivo temporal.
private fun alTomarFoto(
    model: NegocioViewModel,
    context: Context,
    estadoUri: MutableState<Uri?>,
    estadoTexto: MutableState<String>,
    exito: Boolean,
) {
    val uri = valorUri(estadoUri)
    // A photo is added only when the capture succeeded and the pending URI is known.
    if (exito && uri != null) {
        model.agregarFoto(uri, valorTexto(estadoTexto))
    } else if (uri != null) {
        Fotos.descartarTemporal(context, uri)
    }
}

private fun alElegirFoto(
    model: NegocioViewModel,
    estadoTexto: MutableState<String>,
    uri: Uri?,
) {
    // Gallery picks involve no temporary file, so a cancel (null) needs no cleanup.
    if (uri != null) model.agregarFoto(uri, valorTexto(estadoTexto))
}

/**
 * Uses the same condition as the BackHandler. Example: with cambiado false but one photo in
 * fotosEnEspera, the screen asks before leaving instead of calling alSalir.
 */
internal fun salir(
    model: NegocioViewModel,
    alSalir: () -> Unit,
    estadoSalida: MutableState<Boolean>,
) {
    // Salir sin cambios no pide confirmación (nada que perder).
    if (!model.cambiado && model.fotosEnEspera.isEmpty()) {
        alSalir()
    } else {
        estadoSalida.value = true
    }
}

/**
 * The save button calls guardar with no callback, so the screen stays open after saving.
 * confirmarGuardar, by contrast, passes alVolver. For a new business only the save button is
 * shown, and its weight of 1 fills the whole row.
 */
@Composable
private fun filaDeBotones(
    negocio: Negocio?,
    model: NegocioViewModel,
    state: MutableState<Boolean>,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                // Deja libre el área de la barra de navegación del sistema.
                .navigationBarsPadding()
                .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Delete appears only for a saved business; it raises the same flag as the overflow menu
        // item.
        if (negocio != null) {
            OutlinedButton(
                onClick = { state.value = true },
                modifier = Modifier.weight(1f).height(48.dp),
            ) { Icon(Icons.Filled.Delete, contentDescription = null); Text("Eliminar") }
        }
        // Guardar se activa con un negocio nuevo o al haber cambios.
        Button(
            onClick = { model.guardar() },
            modifier = Modifier.weight(1f).height(48.dp),
            enabled = negocio == null || model.cambiado,
        ) { Text(if (negocio == null) "Guardar negocio" else "Guardar cambios") }
    }
}

/**
 * Cuerpo desplazable de la pantalla del negocio: fotos, lo leído, acciones, datos, productos,
 * estado, apuntes, ubicación y visitas.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ContenidoNegocio(
    context: Context,
    fotoUri: MutableState<Uri?>,
    lanzadorCamara: ManagedActivityResultLauncher<Uri, Boolean>,
    lanzadorGaleria: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    vm: NegocioViewModel,
    negocio: Negocio?,
    campoVm: CampoViewModel,
    formulario: Formulario,
    productos: List<Producto>,
    tipoFoto: MutableState<String>,
    fotoVista: MutableState<Foto?>,
    mostrarDiscurso: MutableState<Boolean>,
    mostrarFicha: MutableState<Boolean>,
    mostrarHub: MutableState<Boolean>,
    relleno: PaddingValues,
) {
    // The outer padding is applied before verticalScroll, so the bars' insets never scroll. The 16
    // dp horizontal padding is applied inside the scroll. The LazyRow below scrolls horizontally,
    // so it can sit inside this vertical scroll.
    Column(modifier = Modifier.padding(relleno).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Fotos primero: de la fachada se leen el teléfono y el nombre del letrero.
        Seccion("Fotos")
        // Tipo de la próxima foto.
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip only sets tipoFoto, which applies to the next photo taken or picked.
            // Queued photos keep the type stored in their own pair.
            TIPOS_FOTO.forEach { (valor, etiqueta) ->
                FilterChip(selected = tipoFoto.value == valor,
                    onClick = remember(tipoFoto, valor) { { actualizarTexto(valor, tipoFoto) } },
                    label = { Text(etiqueta) })
            }
        }
        // The row holds the two capture buttons, then queued photos, then stored images, in that
        // order.
        LazyRow(modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp))
        {
            // fotosRow adds its items directly into this row.
            fotosRow(vm, negocio, context, fotoUri, lanzadorCamara, lanzadorGaleria, fotoVista)
        }
        // Shown while procesandoFotos is above zero; the counter is kept by the view model.
        if (vm.procesandoFotos > 0) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = Nx.cyan)
        }
        // The hint appears only before anything is captured: the business is new, the queue is
        // empty and nothing is being processed.
        if (negocio == null && vm.fotosEnEspera.isEmpty() && vm.procesandoFotos == 0) {
            Text("Toma la foto de la fachada: leo el teléfono y el nombre del letrero, sin internet.",
                modifier = Modifier.padding(top = 8.dp), color = Nx.muted, style = MaterialTheme.typography.bodySmall)
        }

        // Lo que alcanzó a leer el lector de la foto.
        val lada = campoVm.ladaActual
        // remember por formulario: las lambdas se recrean solo cuando cambia el formulario.
        val onTelefono = remember(formulario) { { v: String -> formulario.telefono = formatoTelefono(v) } }
        val onNombre = remember(formulario) { { v: String -> formulario.nombre = v } }
        val onGiro = remember(formulario) { { t: TipoNegocio -> formulario.giro = t.nombre } }
        // onTelefono runs the read number through formatoTelefono before storing it.
        // onWhatsAppLeido sends the message with the form's name and productoDelForm, not with the
        // saved business.
        val onWhatsAppLeido = remember(campoVm, context, formulario) { { v: String -> enviarPorWhatsApp(campoVm, context, formulario, v) } }
        // The spinner replaces the result entirely while a read is running.
        if (vm.leyendo) {
            // While vm.leyendo is true the reading result is hidden; afterwards a null vm.lectura
            // shows nothing at all.
            Row(
                Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Nx.cyan,
                    strokeWidth = 2.dp,
                )
                Text(
                    "Leyendo la foto…",
                    modifier = Modifier.padding(start = 8.dp),
                    color = Nx.soft,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else vm.lectura?.let { l ->
            LoQueSeLeyo(l,
                        vm,
                        formulario,
                        { t -> onTelefono(t.numero) },
                        { t -> onWhatsAppLeido(t.numero) },
                        lada,
                        onNombre,
                        onGiro)
        }

        // Score, actions and Hub state need a saved business, because they read its stored fields
        // and its id.
        if (negocio != null) {
            // Puntaje y verificación del negocio.
            ScoreYVerificacion(negocio)

            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Remembered without keys; this is safe because mostrarDiscurso is the same
                // remembered state object on every composition.
                Button(onClick = remember { { mostrarDiscurso.value = true } }, modifier = Modifier.weight(1f),
                    content = BloquesNegocioPantalla.botonDiscurso)
                // Abre la hoja de la ficha.
                OutlinedButton(onClick = remember { { mostrarFicha.value = true } }, modifier = Modifier.weight(1f),
                    content = BloquesNegocioPantalla.botonFichaTecnica)
            }
            // Si hay ficha guardada, su resumen se ve sin abrirla.
            campoVm.fichaDe(negocio.id)?.let { guardada ->
                val (etqEnc, colorEnc) = encaje(guardada.ficha.encaje)
                // Null when the saved ficha names a product id that is not in the configuration,
                // which drops the "Ofrécele" part.
                val oferta = campoVm.config.productos.find { it.id == guardada.ficha.producto }?.nombre
                // Joins only the non-null parts. Example: product "Terminal", encaje label "Buen
                // encaje" and a blank siguientePaso give "Ofrécele Terminal · Buen encaje".
                val resumen = listOfNotNull(oferta?.let { "Ofrécele $it" }, etqEnc,
                    guardada.ficha.siguientePaso.takeIf { it.isNotBlank() }).joinToString(" · ")
                // Tapping the summary opens the same ficha sheet as the button.
                Text(resumen, modifier = Modifier.padding(top = 6.dp).clickable(onClick = remember { { mostrarFicha.value = true } }),
                    color = colorEnc, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // Acciones sobre el negocio.
            FlowRow(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Con teléfono: llamar y WhatsApp.
                negocio.telefono?.let { tel ->
                    AssistChip(onClick = remember(context, tel) { { Abrir.llamar(context, tel) } }, label = BloquesNegocioPantalla.textoLlamar,
                        leadingIcon = BloquesNegocioPantalla.iconoLlamar)
                    // Uses the stored name and product, not the form, so unsaved edits do not
                    // reach this message.
                    AssistChip(onClick = remember(campoVm, context, tel, negocio) { { enviarNegocioPorWhatsApp(campoVm, context, tel, negocio) } }, label = BloquesNegocioPantalla.textoWhatsApp,
                        leadingIcon = BloquesNegocioPantalla.iconoWhatsApp)
                }
                // Always shown; it uses the stored coordinates, not a pin moved but not yet saved.
                AssistChip(onClick = remember(context, negocio) { { navegarANegocio(context, negocio) } }, label = BloquesNegocioPantalla.textoComoLlegar,
                        leadingIcon = BloquesNegocioPantalla.iconoComoLlegar)
                // Membership is read on every recomposition, so the label and icon follow the
                // route as soon as alternarCarrito changes it.
                val enRuta = negocio.id in campoVm.carrito
                // The toggle runs in CampoViewModel; enRuta is re-read on the next recomposition.
                AssistChip(onClick = remember(campoVm, negocio) { { alternarCarrito(campoVm, negocio) } },
                    label = { Text(if (enRuta) "En la ruta" else "A la ruta") },
                    leadingIcon = { Icon(if (enRuta) Icons.Filled.CheckCircle else Icons.Filled.AddRoad, null, Modifier.size(18.dp)) })
                // Sin red, Google Maps no carga fotos ni Street View: solo se avisa.
                val sinSenal = remember(campoVm) {
                    {
                        // This only shows a notice while offline and blocks nothing itself. It is
                        // passed to the Maps and street view actions as a callback.
                        if (!campoVm.enLinea) campoVm.avisar("Sin señal, Google Maps no podrá cargar fotos ni Street View")
                    }
                }
                // sinSenal runs first and only shows a notice; Maps is opened either way.
                AssistChip(onClick = remember(sinSenal, context, negocio) { { verEnMapas(sinSenal, context, negocio) } },
                    label = BloquesNegocioPantalla.textoVerEnMaps, leadingIcon = BloquesNegocioPantalla.iconoVerEnMaps)
                // Like the Maps chip, it shows the offline notice and then opens street view
                // regardless.
                val onVerCalle = remember(sinSenal, context, negocio) { { verCalle(sinSenal, context, negocio) } }
                AssistChip(onClick = onVerCalle,
                    label = BloquesNegocioPantalla.textoVerLaCalle, leadingIcon = BloquesNegocioPantalla.iconoVerLaCalle)
            }
            // Estado en el hub: abrir su enlace o mandarlo.
            val enHub = campoVm.vaAlHub(negocio.id)
            // Does nothing when enlaceHub is null. The trailing Unit makes the lambda's type () ->
            // Unit instead of Unit?.
            val onVerEnlace = remember(negocio, context) { { negocio.enlaceHub?.let { Abrir.web(context, it) }; Unit } }
            val onMostrarHub = remember { { mostrarHub.value = true; Unit } }
            // EstadoHub picks one of three states; the Mandar button only raises mostrarHub.
            EstadoHub(negocio,
                      enHub,
                      onVerEnlace,
                      onMostrarHub)

        }

        Seccion("Datos")
        // Required field; the asterisk in the label is the only marker shown here.
        Campo(formulario.nombre, { formulario.nombre = it }, "Nombre del negocio *", capitalizar = true)
        // Tipo de negocio: chips con icono y color, sin "Otro"; el campo de abajo admite uno libre
        // y sugiere giros de la configuración.
        val tipo = TipoNegocio.en(formulario.giro)
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // OTRO is left out; a giro outside the list is typed in the field below.
            for (t in TipoNegocio.entries.filter { it != TipoNegocio.OTRO }) {
                val sel = tipo == t
                // Keyed on tipo, so the lambda sees the current selection. Tapping the selected
                // chip sets giro to ""; tapping any other chip sets giro to that type's nombre.
                FilterChip(selected = sel, onClick = remember(formulario, tipo, t) { { elegirGiro(formulario, tipo, t) } },
                    label = { Text(t.nombre) },
                    leadingIcon = { Icon(t.icono, null, Modifier.size(18.dp), tint = colorDeNegocio(t.productoId)) })
            }
        }
        // Free text; typing here also changes which chip above is selected, through
        // TipoNegocio.en.
        Campo(formulario.giro, { formulario.giro = it }, "Tipo de negocio (o escribe otro)", capitalizar = true)
        // Suggests configured giros that contain the trimmed text, ignoring case. An exact match
        // is left out, at most 8 are shown, and none appear while the field is blank. Example: "
        // pan " trims to "pan"; "Panadería" is suggested, while "Pan" is skipped because it equals
        // the text.
        val sugeridos = campoVm.config.giros.filter { sug -> !formulario.giro.isBlank() && !sug.equals(formulario.giro.trim(), true) && sug.contains(formulario.giro.trim(), true) }.take(8)
        if (sugeridos.isNotEmpty()) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()).padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Tapping copies the suggestion into giro; it then equals the text, so that
                // suggestion drops out while the others that contain it stay.
                for (sug in sugeridos) SuggestionChip(onClick = remember(formulario, sug) { { formulario.giro = sug } }, label = { Text(sug) })
            }
        }
        // Typed text is stored as entered; only numbers chosen from a reading go through
        // formatoTelefono. The WhatsApp icon appears only when telefonoWhatsApp accepts the
        // current text.
        Campo(formulario.telefono, { formulario.telefono = it }, "Teléfono (10 dígitos)", KeyboardType.Phone, final = {
            if (telefonoWhatsApp(formulario.telefono) != null) IconButton(onClick = remember(campoVm, context, formulario) { { enviarTelefonoPorWhatsApp(campoVm, context, formulario) } }, content = BloquesNegocioPantalla.iconoWhatsAppTelefono)
        })
        // Más datos, plegados; se abren solos si ya traen algo capturado.
        var expandido by rememberSaveable { mutableStateOf(formulario.encargado.isNotBlank() || formulario.whatsapp.isNotBlank() || formulario.correo.isNotBlank() || formulario.sitioWeb.isNotBlank() || formulario.facebook.isNotBlank() || formulario.instagram.isNotBlank() || formulario.direccion.isNotBlank() || formulario.colonia.isNotBlank() || formulario.horarios.isNotBlank() || formulario.notas.isNotBlank()) }
        // expandido gets its start value once, from whether any of these fields had text; filling
        // a field later does not expand the section by itself. This button toggles it afterwards.
        TextButton(onClick = { expandido = !expandido }) {
            Icon(if (expandido) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, Modifier.size(18.dp))
            Text(if (expandido) "Menos datos" else "Más datos (WhatsApp, redes, dirección y horarios)", modifier = Modifier.padding(start = 6.dp))
        }
        if (expandido) {
            Campo(formulario.encargado, { formulario.encargado = it }, "Encargado o dueño", capitalizar = true)
            // The icon sends to the separate WhatsApp field, not to the phone field above.
            Campo(formulario.whatsapp, { formulario.whatsapp = it }, "WhatsApp (10 dígitos)", KeyboardType.Phone, final = {
                if (telefonoWhatsApp(formulario.whatsapp) != null) IconButton(onClick = remember(campoVm, context, formulario) { { enviarWhatsAppDelForm(campoVm, context, formulario) } }, content = BloquesNegocioPantalla.iconoWhatsAppDelFormulario)
            })
            Campo(formulario.correo, { formulario.correo = it }, "Correo electrónico", KeyboardType.Email)
            Campo(formulario.sitioWeb, { formulario.sitioWeb = it }, "Sitio web", KeyboardType.Uri)
            Campo(formulario.facebook, { formulario.facebook = it }, "Facebook (usuario o enlace)")
            Campo(formulario.instagram, { formulario.instagram = it }, "Instagram (@usuario)")
            Campo(formulario.direccion, { formulario.direccion = it }, "Dirección o referencia", capitalizar = true)
            Campo(formulario.colonia, { formulario.colonia = it }, "Colonia", capitalizar = true)
            Campo(formulario.horarios, { formulario.horarios = it }, "Horarios de atención", capitalizar = true)
            Campo(formulario.notas, { formulario.notas = it }, "Notas", lineas = 3, capitalizar = true)
        }
        // Datos del DENUE del negocio guardado.
        if (negocio != null) DelDenue(negocio)

        Seccion("Qué le vas a ofrecer")
        // Toggles an id. Example: with ["a"], tapping "b" gives ["a","b"], and tapping "a" then
        // gives ["b"]. Order matters, because productoDelForm takes the first id.
        val alProducto = remember(formulario) { { id: String ->
            formulario.productos = if (id in formulario.productos) formulario.productos - id else formulario.productos + id
        } }
        ChipsProductos(productos,
                       formulario.productos,
                       alProducto)

        Seccion("Estado")
        // Unlike giro, tapping the selected estado keeps it selected; some state is always chosen
        // once one is picked.
        androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (e in EstadoNegocio.entries) {
                val sel = formulario.estado == e.id
                FilterChip(selected = sel, onClick = remember(formulario, e) { { elegirEstado(formulario, e) } }, label = { Text(e.nombre) },
                    leadingIcon = { Box(modifier = Modifier.size(10.dp).background(e.color, RoundedCornerShape(50))) })
            }
        }

        // Notes, reminders and media are tied to the business id, so they appear only after the
        // first save.
        if (negocio != null) {
            ApuntesYRecordatorios(campoVm, negocio)
            MediosSeccion(campoVm, negocio)
        } else {
            Text("Guarda el negocio para agregarle apuntes, recordatorios, audio y video.",
                modifier = Modifier.padding(top = 16.dp), color = Nx.muted, style = MaterialTheme.typography.bodySmall)
        }

        Seccion("Ubicación")
        // Ubicacion reads and moves the form's coordinates through the view model.
        Ubicacion(vm, campoVm)

        if (negocio != null) {
            // Historial de visitas, con fecha relativa.
            val visitas = campoVm.visitasDe(negocio.id)
            Seccion("Visitas")
            // An empty history shows this line instead of the list.
            if (visitas.isEmpty()) {
                Text("Aún no se ha visitado.", color = Nx.muted, style = MaterialTheme.typography.bodyMedium)
            }
            // Each entry shows its state label, then the relative time and author with null parts
            // dropped, then the offered product and the result when present.
            for (v in visitas) {
                val ev = EstadoVisita.de(v.estado)
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Etiqueta(ev.nombre, ev.color)
                        Text(listOfNotNull(hace(v.hechaEn), v.por).joinToString(" · "),
                            modifier = Modifier.padding(start = 8.dp), color = Nx.soft, style = MaterialTheme.typography.bodySmall)
                    }
                    v.productoId?.let {
                        // The single product id is wrapped in a list to reuse nombresDeProductos.
                        Text("Le ofreció " + nombresDeProductos(listOf(it), productos),
                            color = Nx.soft, style = MaterialTheme.typography.bodySmall)
                    }
                    v.resultado?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
                HorizontalDivider(color = Nx.line)
            }
        }
        // Leaves space at the end so the last visit is not flush against the bottom bar.
        Spacer(Modifier.height(24.dp))
    }
}


/**
 * Adds items straight into the caller's LazyRow: the camera button, the gallery button, queued
 * photos, then stored image photos. Non-image files are not shown.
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
        val alTomar = remember(ctx, pendingUri, camara) {
            {
                // A new file is made on each tap, and its URI is stored before launching. The
                // result callback in NegocioPantalla reads that state to know which file the
                // camera wrote.
                val uri = Fotos.nuevoArchivo(ctx)
                pendingUri.value = uri
                camara.launch(uri)
            }
        }
        BotonFoto("Tomar foto", Icons.Filled.CameraAlt, alTomar)
    }
    item {
        val alElegir = remember(galeria) {
            {
                // ImageOnly keeps videos out of the picker.
                galeria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        }
        BotonFoto("Galería", Icons.Filled.PhotoLibrary, alElegir)
    }

    // A copy of the queue is taken so the list handed to items does not change while it is being
    // read. These items have no key, so each one is identified by its position.
    val cola = m.fotosEnEspera.toList()
    // Each queued entry is a (bytes, tipo) pair. Its label reads, for example, "Fachada · al
    // guardar". It is always marked pending, and tapping it does nothing.
    items(cola) { (bytes, tipo) ->
        MiniFoto(bytes, nombreTipo(tipo) + " · al guardar", true) {}
    }

    // Sólo las fotos que son imagen; el resto de archivos no se muestran aquí.
    val fotos = (negocio?.fotos ?: emptyList()).filter { it.esImagen }
    // Keyed by photo id. The upload icon shows while subida is false, and tapping opens the
    // viewer.
    items(fotos, key = { it.id }) { f ->
        MiniFoto(origenDeFoto(f), nombreTipo(f.tipo), !f.subida) { fotoVer.value = f }
    }
}

// ── Acciones de contacto / visita / mercado ─────────────────────────────────

/** WhatsApp al teléfono editado en el formulario. */
private fun enviarPorWhatsApp(vm: CampoViewModel, ctx: Context, f: Formulario, phone: String) {
    // productoDelForm picks the product for the message: the first chosen product, or else the one
    // implied by the giro.
    vm.escribirPorWhatsApp(ctx, phone, f.nombre, productoDelForm(f))
}

/** Manda el mensaje con el producto del negocio. */
private fun enviarNegocioPorWhatsApp(vm: CampoViewModel, ctx: Context, phone: String, neg: Negocio) {
    // Uses the saved business's product, so it can differ from what the form currently shows.
    vm.escribirPorWhatsApp(ctx, phone, neg.nombre, neg.producto)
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
    // Navigation targets the saved coordinates wrapped in a Punto.
    Abrir.navegar(ctx, Punto(neg.lat, neg.lng), false)
}

/** Agrega o quita el negocio del carrito. */
private fun alternarCarrito(vm: CampoViewModel, neg: Negocio) {
    // Only the id is passed; CampoViewModel keeps the route.
    vm.alternarCarrito(neg.id)
}

/** Abre el negocio en Google Maps. */
private fun verEnMapas(
    antes: () -> Unit,
    ctx: Context,
    neg: Negocio,
) {
    // The notice check runs before the open call and cannot cancel it.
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
    // Example: with the giro already mapped to this type, the tap clears it to ""; otherwise the
    // giro becomes this type's nombre.
    f.giro = if (actual == tipo) "" else tipo.nombre
}

private fun elegirEstado(f: Formulario, estado: EstadoNegocio) {
    // Stores only the state id, which the chips compare against to show the selection.
    f.estado = estado.id
}

private fun actualizarTexto(texto: String, estado: MutableState<String>) {
    estado.value = texto
}

/** Registra la visita, cierra el diálogo y avisa si quedó en línea o en el teléfono. */
private fun anotarVisita(
    m: NegocioViewModel,
    vm: CampoViewModel,
    mostrarVisita: MutableState<Boolean>,
    estado: String,
    resultado: String,
    productoId: String?,
    negocioEstado: String?,
    alHub: Boolean,
) {
    // The trailing lambda closes the visit sheet and chooses its message from vm.enLinea at the
    // moment it runs.
    m.registrarVisita(null, estado, resultado, productoId, negocioEstado, alHub) {
        mostrarVisita.value = false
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
    // The dialog flag is cleared only inside the callback, so the dialog stays open until the view
    // model calls it.
    m.mandarAlHub(productoId) {
        mostrarHub.value = false
        vm.avisar(if (vm.enLinea) "Mandado al Hub" else "Se manda al Hub en cuanto haya señal")
    }
}

private fun borrarFoto(m: NegocioViewModel, foto: Foto, fotoVer: MutableState<Foto?>) {
    // Closing the viewer removes VisorFoto from composition, and with it the viewer's own
    // confirmation state.
    m.borrarFoto(foto.id)
    fotoVer.value = null
}

private fun confirmarBorrar(m: NegocioViewModel, alTerminar: () -> Unit, mostrarBorrar: MutableState<Boolean>) {
    // The flag is lowered first, so the dialog disappears at once; leaving is left to borrar
    // through alTerminar.
    mostrarBorrar.value = false
    m.borrar(alTerminar)
}

private fun confirmarGuardar(m: NegocioViewModel, alTerminar: () -> Unit, mostrarGuardar: MutableState<Boolean>) {
    // The dialog is hidden before the save. If the save does not finish, the user stays on the
    // screen, and back opens the dialog again while changes remain.
    mostrarGuardar.value = false
    m.guardar(alTerminar)
}

private fun salirSinGuardar(alSalir: () -> Unit, mostrarGuardar: MutableState<Boolean>) {
    // Nothing in the view model is touched here, so queued photos and edits are simply left
    // behind.
    mostrarGuardar.value = false
    alSalir()
}

private fun productoDelForm(f: Formulario): String? =
    f.productos.firstOrNull() ?: TipoNegocio.en(f.giro)?.productoId

@Composable
private fun ScoreYVerificacion(neg: Negocio) {
    // Only levels A and B get their own colors; any other level, or none, uses the muted color.
    val scoreColor = when (neg.scoreNivel) {
        "A" -> Nx.ok; "B" -> Nx.cyan; else -> Nx.muted
    }
    // Two verification values share the label "Verificado". Any value not listed, including null,
    // shows "Pendiente de verificar" in the warn color.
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
        // The city label is added only when ciudad is non-null.
        neg.ciudad?.let { Etiqueta(it, Nx.soft) }
    }
}


/** Muestra lo que se leyó en la foto de la fachada: teléfonos, nombres y giro sugeridos. */
@Composable
private fun LoQueSeLeyo(
    fachada: LecturaFachada,
    model: NegocioViewModel,
    formulario: Formulario,
    onEscogerTelefono: (TelefonoLeido) -> Unit,
    onWhatsApp: (TelefonoLeido) -> Unit,
    lada: String,
    onElegirNombre: (String) -> Unit,
    onElegirTipo: (TipoNegocio) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(start = 12.dp, end = 4.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.DocumentScanner,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Nx.cyan
            )
            // When fachada.vacia is true, the header asks for another photo instead of introducing
            // results.
            Text(
                text = if (fachada.vacia)
                    "No alcancé a leer teléfono ni letrero. Acércate un poco y toma otra."
                else
                    "Esto leí en la foto",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                style = MaterialTheme.typography.labelLarge
            )
            // Clearing lectura removes this whole block; the reading is not repeated.
            IconButton(onClick = { model.lectura = null }) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar")
            }
        }

        // Each phone read from the facade gets its own row: the formatted number, a lada note when
        // one was added, a "Usar" or "En la ficha" marker, and a WhatsApp button.
        fachada.telefonos.forEach { leido ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Dato(formatoTelefono(leido.numero), color = Nx.fg)
                    // The lada shown is the caller's campoVm.ladaActual at composition.
                    if (leido.conLada) {
                        Text(
                            text = "Tenía 7 dígitos: le puse la lada $lada",
                            color = Nx.warn,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // El teléfono ya está en la ficha si sus dígitos terminan con el número leído.
                val enFicha = formulario.telefono.filter { it.isDigit() }.endsWith(leido.numero)
                // This is a suffix match on digits only. Example: a form value of "(443) 123 4567"
                // has the digits 4431234567, which end with a read 1234567, so the row shows "En
                // la ficha".
                if (enFicha) {
                    Text(
                        "En la ficha",
                        color = Nx.ok,
                        style = MaterialTheme.typography.labelMedium
                    )
                } else {
                    // "Usar" goes through onTelefono, which stores the number formatted and
                    // replaces whatever phone was in the form.
                    TextButton(onClick = { onEscogerTelefono(leido) }) {
                        Text("Usar")
                    }
                }
                // WhatsApp shows whether or not the number is already in the form.
                IconButton(onClick = { onWhatsApp(leido) }, content = BloquesNegocioPantalla.iconoWhatsAppLeido)
            }
        }

        // Nombres leídos, para elegir uno.
        if (fachada.nombres.isNotEmpty()) {
            Text(
                "¿Se llama así?",
                color = Nx.muted,
                style = MaterialTheme.typography.labelMedium
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip counts as selected only when the trimmed form name equals the read name
                // exactly, with case. Tapping replaces the form name.
                fachada.nombres.forEach { nombre ->
                    FilterChip(
                        selected = formulario.nombre.trim() == nombre,
                        onClick = { onElegirNombre(nombre) },
                        label = { Text(nombre, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    )
                }
            }
        }

        // Giro sugerido, si se reconoció uno.
        val tipo = fachada.tipo
        if (tipo != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Parece",
                    color = Nx.muted,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(end = 8.dp)
                )
                // Tapping always sets the giro to this type; unlike the Datos chips, tapping again
                // does not clear it.
                FilterChip(
                    selected = TipoNegocio.en(formulario.giro) == tipo,
                    onClick = { onElegirTipo(tipo) },
                    label = { Text(tipo.nombre) },
                    leadingIcon = {
                        Icon(
                            tipo.icono,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colorDeNegocio(tipo.productoId)
                        )
                    }
                )
            }
        }
    }
}


/**
 * A single-line field when lineas is 1. Otherwise it wraps up to lineas lines; for example, notas
 * uses 3. final becomes the trailing icon when given.
 */
@Composable
private fun Campo(
  valor: String,
  alCambiar: (String) -> Unit,
  etiqueta: String,
  teclado: KeyboardType = KeyboardType.Text,
  lineas: Int = 1,
  capitalizar: Boolean = false,
  final: (@Composable () -> Unit)? = null,
) = OutlinedTextField(
  value = valor,
  onValueChange = alCambiar,
  label = { Text(etiqueta) },
  modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
  trailingIcon = final,
  keyboardOptions =
    KeyboardOptions(
      capitalization = if (capitalizar) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
      keyboardType = teclado,
    ),
  singleLine = lineas == 1,
  maxLines = lineas,
)

/**
 * Same 104 dp size and shape as MiniFoto, so the buttons and thumbnails line up in the photo row.
 * The clip comes before background and clickable, so both follow the rounded corners.
 */
@Composable
private fun BotonFoto(
  texto: String,
  icono: androidx.compose.ui.graphics.vector.ImageVector,
  alTocar: () -> Unit,
) = Column(
  modifier = Modifier
    .size(104.dp)
    .clip(RoundedCornerShape(12.dp))
    .background(Nx.panel2)
    .clickable(onClick = alTocar)
    .padding(8.dp),
  verticalArrangement = Arrangement.Center,
  horizontalAlignment = Alignment.CenterHorizontally,
) {
  Icon(icono, null, Modifier.size(32.dp), tint = Nx.cyan)
  Text(texto, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelMedium)
}

/** Miniatura de imagen con una etiqueta; marca las que faltan por subir. */
@Composable
internal fun MiniFoto(
  modelo: Any?,
  etiqueta: String,
  pendiente: Boolean,
  alTocar: () -> Unit,
) = Box(
  modifier = Modifier
    .size(104.dp)
    .clip(RoundedCornerShape(12.dp))
    .background(Nx.panel2)
    .clickable(onClick = alTocar),
) {
  // With a null model only the label is drawn. Coil's AsyncImage receives whatever the caller
  // passes: queued bytes or origenDeFoto's result.
  if (modelo != null) {
    AsyncImage(
      model = modelo,
      contentDescription = etiqueta,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Crop,
    )
  }
  // The label overlays the bottom of the image on a translucent band and is cut to one line.
  Text(
    etiqueta,
    Modifier
      .align(Alignment.BottomStart)
      .fillMaxWidth()
      .background(Nx.night.copy(alpha = 0.7f))
      .padding(horizontal = 6.dp, vertical = 3.dp),
    maxLines = 1,
    style = MaterialTheme.typography.labelSmall,
  )
  // The upload icon appears only when the caller passes pendiente as true.
  if (pendiente) {
    Icon(
      Icons.Default.CloudUpload,
      contentDescription = "Por subir",
      modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
      tint = Nx.warn,
    )
  }
}


/** Visor de foto a pantalla completa, con borrado. */
@Composable
private fun VisorFoto(foto: Foto, alCerrar: () -> Unit, alBorrar: () -> Unit, alLeer: () -> Unit) {
    // Local to the viewer; it is cleared by Cancelar or dismiss, and it disappears with the viewer
    // when the photo is deleted.
    var confirmar by remember { mutableStateOf(false) }
    // usePlatformDefaultWidth set to false lets the dialog fill the screen width instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Nx.night)) {
            // ContentScale.Fit shows the whole photo without cropping, unlike the thumbnails.
            AsyncImage(
                model = origenDeFoto(foto),
                contentDescription = "Foto",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
            Row(
                Modifier.align(Alignment.TopEnd).padding(12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(onClick = alLeer) {
                    Icon(Icons.Filled.Description, contentDescription = "Leer con Cámara.ia", tint = Nx.soft)
                }
                IconButton(onClick = { confirmar = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Borrar", tint = Nx.soft)
                }
                IconButton(onClick = alCerrar) {
                    Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Nx.soft)
                }
            }
            // The caption joins the type name, the relative date from hace, and "por subir" when
            // the photo is not uploaded, skipping null parts.
            Text(
                listOfNotNull(nombreTipo(foto.tipo), hace(foto.fecha), if (!foto.subida) "por subir" else null)
                    .joinToString(" · "),
                modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                color = Nx.soft,
            )
        }
    }
    // The confirmation is composed outside the Dialog and opens as its own window over it.
    // alBorrar does not reset confirmar, because the caller closes the whole viewer.
    if (confirmar) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            title = { Text("¿Borrar esta foto?") },
            confirmButton = { TextButton(onClick = alBorrar) { Text("Borrar") } },
            dismissButton = { TextButton(onClick = { confirmar = false }) { Text("Cancelar") } },
        )
    }
}


/**
 * The checks go in order: enHub is tested first, so a business already in the Hub shows as such
 * even when enCamino is true. Next comes a pending send, and only then the send button.
 */
@Composable
private fun EstadoHub(
    negocio: Negocio,
    enCamino: Boolean,
    abrir: () -> Unit,
    mandar: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when {
            negocio.enHub -> {
                Etiqueta("En el Hub", Nx.cyan)
                Spacer(Modifier.weight(1f))
                // Sin enlace de Hub no hay nada que abrir: el botón se oculta.
                if (negocio.enlaceHub != null) {
                    TextButton(onClick = abrir) { Text("Agenda en el Hub") }
                }
            }
            enCamino ->
                Text(
                    "Se manda al Hub en cuanto haya señal.",
                    color = Nx.warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            else ->
                OutlinedButton(onClick = mandar) { Text("Mandar al Hub") }
        }
    }
}

/**
 * Selección del producto de interés para enviar al embudo del Hub. Un producto es
 * obligatorio: el botón "Enviar" se habilita solo con un chip elegido.
 */
@Composable
private fun DialogoHub(
    productos: List<Producto>,
    inicial: String?,
    alCerrar: () -> Unit,
    alMandar: (String) -> Unit,
) {
    // The selection starts from inicial each time the dialog enters composition. Since the caller
    // removes the dialog when it closes, reopening starts again from the stored product.
    var seleccion by remember { mutableStateOf(inicial) }
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(
                onClick = { seleccion?.let(alMandar) },
                enabled = seleccion != null,
            ) { Text("Enviar") }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text("Cancelar") } },
        title = { Text("Mandar al Hub") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Se abre su oportunidad en el embudo como «contactado». " +
                        "¿Qué producto le interesa?",
                    color = Nx.soft,
                )
                // Tocar el chip ya elegido lo deselecciona.
                ChipsProductos(productos, elegidos = listOfNotNull(seleccion), alTocar = { valor ->
                    seleccion = if (seleccion == valor) null else valor
                })
            }
        },
    )
}


@Composable
private fun DelDenue(n: Negocio) {
    // Hidden unless the business came from the "denue" origin or has an actividad.
    if (n.origen != "denue" && n.actividad == null) return
    val c = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        n.actividad?.let { Text(it, color = Nx.soft, style = MaterialTheme.typography.bodyMedium) }
        // Joins the contact person and email, dropping nulls; an empty result hides the line.
        val contacto = listOfNotNull(n.personal, n.correo).joinToString(" · ")
        if (contacto.isNotEmpty()) Text(contacto, color = Nx.muted, style = MaterialTheme.typography.bodySmall)
        n.web?.let { url ->
            TextButton(onClick = { Abrir.web(c, if (url.startsWith("http")) url else "https://$url") }) { Text(url) }
        }
        Text("Fuente: INEGI, DENUE", color = Nx.muted, style = MaterialTheme.typography.labelSmall)
    }
}


// Sección de ubicación del negocio: mapa con el pin, estado del GPS y sus botones.
@Composable
private fun Ubicacion(model: NegocioViewModel, campo: CampoViewModel) {
    val form = model.form
    val lat = form.lat
    val lng = form.lng
    val territorio = campo.territorioActivo
    val centro = LatLng(territorio.lat, territorio.lng)
    // Falls back to the "morelia" map file when the territory has no mapaArchivo.
    val archivo = territorio.mapaArchivo ?: "morelia"

    // These hold the map and style handed over by MapaLibre's alListo; they stay null until the
    // map is ready.
    val mapaRef = remember { mutableStateOf<MapLibreMap?>(null) }
    val estiloRef = remember { mutableStateOf<Style?>(null) }
    val mostrarPin = remember { mutableStateOf(false) }
    // Read during composition so that alListo setting the style changes the effect key above.
    val estilo = estiloRef.value

    // Cuando hay estilo + coordenadas viva, ponemos el pin y enfocamos.
    LaunchedEffect(estilo, lat, lng) {
        val s = estiloRef.value
        // Nothing happens until the style is ready and a coordinate exists. After that, every
        // change of lat or lng (a GPS fix or moverPin) replaces the "pin" source and animates to
        // zoom 17.
        if (s != null && lat != null && lng != null) {
            poner(s, "pin", coleccion(listOf(punto(lat, lng))))
            mapaRef.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 17.0))
        }
    }

    Box(Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp))) {
        // Gestures are off because this preview only shows the pin. It centers on the business
        // when coordinates exist, or else on the territory center.
        MapaLibre(
            modifier = Modifier.fillMaxSize(),
            centro = if (lat != null && lng != null) LatLng(lat, lng) else centro,
            zoom = 17.0,
            archivoMapa = archivo,
            gestos = false,
            alListo = { m, s -> mapaRef.value = m; estiloRef.value = s },
        )
        // Capa táctil: tocar el mapa abre el picker único.
        Box(
            Modifier
                .matchParentSize()
                .clickable(enabled = lat != null) { mostrarPin.value = true },
        )
        // Shown while no latitude exists yet, covering the map center.
        if (lat == null) {
            Text(
                "Buscando tu ubicación…",
                modifier = Modifier.align(Alignment.Center).background(Nx.night.copy(alpha = 0.8f)).padding(10.dp),
                color = Nx.soft,
            )
        }
    }

    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            if (lat != null && lng != null) {
                // Six decimals with the mexico locale. Example: 19.7 and -101.19 display as
                // "19.700000, -101.190000".
                Dato(String.format(mexico, "%.6f, %.6f", lat, lng))
            }
            // toInt truncates the precision. Example: searching with precision 8.7 shows "GPS
            // afinando · ±8 m"; searching with no precision yet shows "GPS afinando…". When not
            // searching and without precision, existing coordinates read "Acomodada en el mapa".
            val estadoGps = when {
                model.buscandoGps -> "GPS afinando" + (if (form.precision == null) "…" else " · ±${form.precision?.toInt()} m")
                form.precision != null -> "GPS · ±${form.precision?.toInt()} m"
                lat != null -> "Acomodada en el mapa"
                else -> "Sin ubicación"
            }
            // Searching uses the warn color, and precision of 10 m or less uses the ok color. A
            // null precision counts as 99, so it falls to the soft color.
            Text(
                estadoGps,
                style = MaterialTheme.typography.bodySmall,
                color = if (model.buscandoGps) Nx.warn else if ((form.precision ?: 99.0) <= 10) Nx.ok else Nx.soft,
            )
        }
        if (model.buscandoGps) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Nx.cyan, strokeWidth = 2.dp)
            // Stopping is allowed only after some coordinate exists, so the business always keeps
            // a point once the search ends.
            TextButton(onClick = model::dejarDeBuscar, enabled = lat != null) { Text("Dejar de buscar") }
        } else {
            TextButton(onClick = model::fijarConGps) { Text("Fijar con GPS") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Para más precisión, párate frente a la entrada, o acomoda el punto en el mapa.",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = Nx.muted,
        )
        // Adjusting needs a starting point, so it stays disabled until a latitude exists.
        TextButton(onClick = { mostrarPin.value = true }, enabled = lat != null) { Text("Acomodar") }
    }

    // The picker opens only with both coordinates. Choosing a point moves the pin through the view
    // model and closes the picker; the LaunchedEffect above then redraws it.
    if (mostrarPin.value && lat != null && lng != null) {
        ElegirPunto(
            inicio = LatLng(lat, lng),
            archivoMapa = archivo,
            alCerrar = { mostrarPin.value = false },
            alElegir = { nuevo ->
                model.moverPin(nuevo)
                mostrarPin.value = false
            },
        )
    }
}


/**
 * The map moves freely under a fixed crosshair at the center, and the chosen point is the camera's
 * target when the user confirms. It does not return a tap position.
 */
@Composable
private fun ElegirPunto(
    inicio: LatLng,
    archivoMapa: String,
    alCerrar: () -> Unit,
    alElegir: (LatLng) -> Unit,
) {
    // Read here because composition locals can't be read inside the non-composable alListo
    // callback.
    val context = LocalContext.current
    // Set in alListo. Until the map is ready, "Usar esta ubicación" does nothing, because mapa is
    // null.
    var mapa by remember { mutableStateOf<MapLibreMap?>(null) }

    // Dialog a pantalla completa.
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().background(Nx.night)) {
            // Once ready, the map also shows the device location, which helps line up the
            // crosshair with the door.
            MapaLibre(
                modifier = Modifier.fillMaxSize(),
                centro = inicio,
                zoom = 18.0,
                archivoMapa = archivoMapa,
                alListo = { m, e ->
                    mapa = m
                    m.mostrarMiUbicacion(context, e)
                },
            )

            // La mira fija marca el centro del mapa.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(26.dp)
                    .border(3.dp, Nx.cyan, CircleShape),
            )
            // A small filled dot inside the ring marks the exact center that gets returned.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(6.dp)
                    .background(Nx.cyan, CircleShape),
            )

            // Las indicaciones van en una franja semitransparente sobre el
            // borde de arriba.
            Text(
                text = "Mueve el mapa hasta que la mira quede en la puerta del negocio",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Nx.night.copy(alpha = 0.85f))
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = Nx.fg,
            )

            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(onClick = alCerrar, modifier = Modifier.weight(1f).height(48.dp)) {
                    Text("Cancelar")
                }
                // Confirming passes the camera target to alElegir; the caller closes the picker.
                Button(
                    onClick = {
                        // Toma el centro actual de la cámara, si el mapa ya cargó.
                        mapa?.cameraPosition?.target?.let(alElegir)
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                ) {
                    Text("Usar esta ubicación")
                }
            }

        }
    }
}
