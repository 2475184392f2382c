package mx.melrilor.campo.ui.negocio

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.IndicadorSync
import mx.melrilor.campo.ui.discurso.DiscursoHoja
import mx.melrilor.campo.ui.ficha.FichaTecnicaHoja
import mx.melrilor.campo.ui.tema.Nx
import mx.melrilor.campo.ui.visita.VisitaHoja
import org.maplibre.android.geometry.LatLng

// Photo categories offered when adding a photo: stored key to visible label.
private val TIPOS_FOTO = listOf(
    "fachada" to "Fachada",
    "interior" to "Interior",
    "productos" to "Productos",
    "otra" to "Otra",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NegocioPantalla(
    campo: CampoViewModel,
    id: String?,
    punto: LatLng? = null,
    nombre: String? = "",
    lugarId: String? = null,
    volver: () -> Unit,
) {
    val context = LocalContext.current
    // The factory runs only when no NegocioViewModel exists yet for this owner. Later calls with a
    // different id, punto or nombre get back the first instance unchanged.
    val vm: NegocioViewModel = viewModel {
        NegocioViewModel(context, id, punto, nombre, lugarId, campo)
    }
    // Looked up through vm.id rather than the id argument, so it follows whatever id the view
    // model holds. Null means no stored business, and the visit, product, talk and datasheet
    // controls below stay hidden or disabled until then.
    val negocio = campo.negocio(vm.id)
    val productos = campo.config.productos
    val form = vm.form

    // A business that already has photos most likely still needs interior shots.
    var tipo by rememberSaveable {
        // Computed once. Photos added later do not change the chip: a business with no photos
        // starts on "fachada" and stays there until the user picks another type.
        mutableStateOf(if (!negocio?.fotos.isNullOrEmpty()) "interior" else "fachada")
    }
    // Kept saveable because the camera app can cause this activity to be recreated before its
    // result arrives. The callback still needs the URI the picture was written to.
    var fotoUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // TakePicture reports only success. The image itself lands at the URI passed to launch, so the
    // callback reads it back from fotoUri.
    val camara = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = fotoUri
        if (ok && uri != null) {
            vm.agregarFoto(context, uri, tipo)
        }
        // Cleared on both success and cancel so a later result never reuses an older URI.
        fotoUri = null
    }
    // Null when the user closes the picker without choosing.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            vm.agregarFoto(uri, tipo)
        }
    }

    // Plain remember, so open sheets and dialogs close after a configuration change, while the
    // form and photo state survive.
    var verVisita by remember { mutableStateOf(false) }
    var verDiscurso by remember { mutableStateOf(false) }
    var verFicha by remember { mutableStateOf(false) }
    var verHub by remember { mutableStateOf(false) }
    var confirmarBorrar by remember { mutableStateOf(false) }
    var avisoSalida by remember { mutableStateOf(false) }
    var menuAbierto by remember { mutableStateOf(false) }
    var fotoVista by remember { mutableStateOf<Foto?>(null) }

    // Leaving with unsaved edits or photos still waiting to upload asks first.
    fun salir() {
        // Same condition as the BackHandler below. Keep the two in step, or the back arrow and
        // system back will behave differently.
        if (vm.cambiado || vm.fotosEnEspera.isNotEmpty()) {
            avisoSalida = true
        } else {
            volver()
        }
    }

    // Disabled when nothing is pending, so system back falls through to normal navigation.
    BackHandler(enabled = vm.cambiado || vm.fotosEnEspera.isNotEmpty()) { avisoSalida = true }

    // Clearing the error after showing it lets the same message be reported again the next time it
    // is set.
    LaunchedEffect(vm.error) {
        vm.error?.let {
            campo.avisar(it)
            vm.error = null
        }
    }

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
                    IconButton(onClick = ::salir) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                actions = {
                    IndicadorSync(campo)
                    if (negocio != null) {
                        Box {
                            IconButton(onClick = { menuAbierto = true }) {
                                Icon(Icons.Filled.MoreVert, contentDescription = "Más opciones")
                            }
                            // Deleting is offered only for a business that already exists.
                            DropdownMenu(expanded = menuAbierto, onDismissRequest = { menuAbierto = false }) {
                                DropdownMenuItem(
                                    text = { Text("Eliminar negocio") },
                                    onClick = {
                                        menuAbierto = false
                                        confirmarBorrar = true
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
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(12.dp),
                ) {
                    Button(
                        onClick = { verVisita = true },
                        enabled = negocio != null && !vm.cambiado,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("Registrar visita")
                    }
                }
            }
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = form.nombre,
                onValueChange = { vm.actualizar(form.copy(nombre = it)) },
                label = { Text("Nombre") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = form.notas,
                onValueChange = { vm.actualizar(form.copy(notas = it)) },
                label = { Text("Notas") },
                modifier = Modifier.fillMaxWidth(),
            )

            if (negocio != null) {
                // A product id missing from the current config shows the "Elegir producto" label
                // instead.
                val actual = productos.firstOrNull { it.id == negocio.producto }
                OutlinedButton(onClick = { verHub = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(actual?.nombre ?: "Elegir producto")
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TIPOS_FOTO.forEach { (clave, etiqueta) ->
                    FilterChip(
                        selected = tipo == clave,
                        onClick = { tipo = clave },
                        label = { Text(etiqueta) },
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The URI is stored before launching so the result callback can find it.
                OutlinedButton(onClick = {
                    val uri = vm.nuevaUriFoto(context)
                    fotoUri = uri
                    camara.launch(uri)
                }) {
                    Text("Tomar foto")
                }
                OutlinedButton(onClick = {
                    galeria.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    Text("Galería")
                }
            }
            negocio?.fotos.orEmpty().forEach { foto ->
                TextButton(onClick = { fotoVista = foto }) {
                    Text(foto.tipo)
                }
            }

            if (negocio != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { verDiscurso = true }) { Text("Discurso") }
                    OutlinedButton(onClick = { verFicha = true }) { Text("Ficha técnica") }
                }
            }

            Button(onClick = { vm.guardar(campo) }, modifier = Modifier.fillMaxWidth()) {
                Text("Guardar")
            }
        }
    }

    // Each sheet also checks negocio, so none of them renders against a business that is no longer
    // found, even if its flag is still set.
    if (verVisita && negocio != null) {
        VisitaHoja(
            negocio,
            productos,
            campo.enLinea,
            { verVisita = false },
        ) { resultado, producto, notas, siguiente, vendio ->
            vm.registrarVisita(campo, resultado, producto, notas, siguiente, vendio)
            verVisita = false
        }
    }

    if (verDiscurso && negocio != null) {
        DiscursoHoja(campo, negocio) { verDiscurso = false }
    }

    if (verFicha && negocio != null) {
        FichaTecnicaHoja(campo, negocio) { verFicha = false }
    }

    if (verHub && negocio != null) {
        DialogoHub(productos, negocio.producto, { verHub = false }) { producto ->
            vm.cambiarProducto(campo, producto)
            verHub = false
        }
    }

    // VisorFoto takes callbacks in order: dismiss, delete, read. The last two close the viewer
    // after acting.
    fotoVista?.let { foto ->
        VisorFoto(
            foto,
            { fotoVista = null },
            {
                vm.eliminarFoto(foto)
                fotoVista = null
            },
            {
                vm.leerFoto(foto)
                fotoVista = null
            },
        )
    }

    // The business is removed before navigating back, while this screen's view model is still
    // alive.
    if (confirmarBorrar) {
        AlertDialog(
            onDismissRequest = { confirmarBorrar = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarBorrar = false
                    vm.eliminar()
                    volver()
                }) {
                    Text("Eliminar")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmarBorrar = false }) {
                    Text("Cancelar")
                }
            },
            title = { Text("Eliminar negocio") },
            text = { Text("¿Seguro que quieres eliminar este negocio?") },
        )
    }

    if (avisoSalida) {
        // "Guardar y salir" saves and leaves at once without waiting for the save to finish.
        // "Salir sin guardar" leaves without calling guardar.
        AlertDialog(
            onDismissRequest = { avisoSalida = false },
            confirmButton = {
                TextButton(onClick = {
                    avisoSalida = false
                    vm.guardar()
                    volver()
                }) {
                    Text("Guardar y salir")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    avisoSalida = false
                    volver()
                }) {
                    Text("Salir sin guardar")
                }
            },
            title = { Text("Cambios sin guardar") },
            text = { Text("Hay cambios o fotos pendientes. ¿Quieres guardarlos antes de salir?") },
        )
    }
}
