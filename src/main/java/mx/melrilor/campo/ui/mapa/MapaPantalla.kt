package mx.melrilor.campo.ui.mapa

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import mx.melrilor.campo.BuildConfig
import mx.melrilor.campo.datos.Rectangulo
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.datos.tieneWhatsapp
import mx.melrilor.campo.datos.tienePermisoDeUbicacion
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.ui.Abrir
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.DialogoServidor
import mx.melrilor.campo.ui.EstadoNegocio
import mx.melrilor.campo.ui.FiltroEstados
import mx.melrilor.campo.ui.FiltroProductos
import mx.melrilor.campo.ui.IndicadorSync
import mx.melrilor.campo.ui.SIN_PRODUCTO
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.discurso.DiscursoHoja
import mx.melrilor.campo.ui.tema.Nx
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

/**
 * El mapa de negocios: pines por estado o por producto, ficha flotante del elegido,
 * alta en un punto o lugar del mapa y traer del DENUE la zona visible.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapaPantalla(
    model: CampoViewModel,
    alAbrirNegocio: (String) -> Unit,
    alAgregarNegocio: (LatLng?, String?, String?) -> Unit,
    alArmarRuta: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val t = model.territorioActivo
    val mapaState = remember { mutableStateOf<MapLibreMap?>(null) }
    var estilo by remember { mutableStateOf<Style?>(null) }
    var elegidoId by rememberSaveable { mutableStateOf<String?>(null) }
    // Punto de alta: pulsación larga o un lugar del mapa (con su nombre e id).
    var pin by remember { mutableStateOf<LatLng?>(null) }
    var pinNombre by remember { mutableStateOf<String?>(null) }
    var pinLugar by remember { mutableStateOf<String?>(null) }
    var filtroEstado by rememberSaveable { mutableStateOf<String?>(null) }
    var filtroProducto by rememberSaveable { mutableStateOf<String?>(null) }
    var porProducto by rememberSaveable { mutableStateOf(false) }
    var satelite by rememberSaveable { mutableStateOf(false) }
    var vista3d by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var territorios by remember { mutableStateOf(false) }
    var dialogoServidor by remember { mutableStateOf(false) }
    var confirmarSalir by remember { mutableStateOf(false) }
    var buscandoDenue by remember { mutableStateOf(false) }
    var textoDenue by rememberSaveable { mutableStateOf("") }
    var verDiscurso by remember { mutableStateOf(false) }
    // Sube con cada movimiento de cámara, para volver a proyectar la ficha flotante.
    var movimientosCamara by remember { mutableIntStateOf(0) }

    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        if (r.values.any { it }) estilo?.let { s -> mapaState.value?.mostrarMiUbicacion(context, s) }
    }
    LaunchedEffect(Unit) {
        if (!tienePermisoDeUbicacion(context)) {
            permiso.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // Escuchas una vez por mapa, no por cada carga de estilo.
    DisposableEffect(mapaState.value) {
        val m = mapaState.value ?: return@DisposableEffect onDispose {}
        val mover = MapLibreMap.OnCameraMoveListener { movimientosCamara++ }
        val toque = MapLibreMap.OnMapClickListener { ll ->
            val p = m.projection.toScreenLocation(ll)
            val f = m.queryRenderedFeatures(p, "negocios-punto", "negocios-icono").firstOrNull()
            if (f != null) {
                elegidoId = f.getStringProperty("id")
                pin = null
            } else {
                // Un lugar del mapa base deja el pin con su nombre; el vacío lo quita.
                elegidoId = null
                val poi = m.queryRenderedFeatures(p, "pois-punto", "pois-nombre").firstOrNull()
                pin = poi?.let { ll }
                pinNombre = poi?.getStringProperty("name")
                pinLugar = poi?.id()
            }
            true
        }
        val largo = MapLibreMap.OnMapLongClickListener { ll ->
            elegidoId = null
            pin = ll
            pinNombre = null
            pinLugar = null
            true
        }
        m.addOnCameraMoveListener(mover)
        m.addOnMapClickListener(toque)
        m.addOnMapLongClickListener(largo)
        onDispose {
            m.removeOnCameraMoveListener(mover)
            m.removeOnMapClickListener(toque)
            m.removeOnMapLongClickListener(largo)
        }
    }

    LaunchedEffect(estilo, model.negocios, filtroEstado, filtroProducto, porProducto, elegidoId, model.carrito.toList()) {
        val s = estilo ?: return@LaunchedEffect
        poner(s, "negocios", coleccion(model.negocios.map { n ->
            punto(
                n.lat, n.lng,
                mapOf(
                    "id" to n.id,
                    "icono" to n.tipo.imagen,
                    "color" to hex(if (porProducto) colorDeNegocio(n.producto) else EstadoNegocio.de(n.estado).color),
                    "elegido" to (n.id == elegidoId),
                    "enRuta" to (n.id in model.carrito),
                    // Los que no pasan el filtro se ven apagados, no se ocultan.
                    "apagado" to ((!porProducto && filtroEstado != null && n.estado != filtroEstado) ||
                        (porProducto && filtroProducto != null && (n.producto ?: SIN_PRODUCTO) != filtroProducto)),
                ),
            )
        }))
    }
    LaunchedEffect(estilo, pin) {
        estilo?.let { s -> poner(s, "pin", coleccion(listOfNotNull(pin?.let { punto(it.latitude, it.longitude) }))) }
    }
    // Al cambiar de territorio, la cámara va a su centro.
    LaunchedEffect(t.id) {
        mapaState.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(t.lat, t.lng), t.zoom.toDouble()))
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Box {
                        TextButton(onClick = { territorios = true }) {
                            Text(t.nombre, maxLines = 1, overflow = TextOverflow.Ellipsis, color = Nx.fg)
                            Icon(Icons.Default.ArrowDropDown, "Elegir territorio", tint = Nx.soft)
                        }
                        DropdownMenu(territorios, { territorios = false }) {
                            model.territoriosDisponibles.forEach { terr ->
                                DropdownMenuItem(
                                    text = { Text(terr.nombre) },
                                    onClick = { territorios = false; model.seleccionarTerritorio(terr.id) },
                                )
                            }
                        }
                    }
                },
                actions = {
                    IndicadorSync(model)
                    IconButton(onClick = { buscandoDenue = true }, content = traerDenueIcon)
                    Box {
                        IconButton(onClick = { menu = true }, content = masOpcionesIcon)
                        DropdownMenu(menu, { menu = false }) {
                            DropdownMenuItem(
                                text = configurarServidorText,
                                leadingIcon = dnsIcon,
                                onClick = { menu = false; dialogoServidor = true },
                            )
                            if (model.sinCuenta) {
                                DropdownMenuItem(
                                    text = entrarConMiCuentaText,
                                    leadingIcon = loginIcon,
                                    onClick = { menu = false; model.salir() },
                                )
                            } else {
                                DropdownMenuItem(
                                    text = { Text("Salir (${model.config.usuario.nombre})") },
                                    leadingIcon = logoutIcon,
                                    onClick = { menu = false; confirmarSalir = true },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Nx.night),
            )
        },
    ) { relleno ->
        Box(Modifier.padding(relleno).fillMaxSize()) {
            MapaLibre(
                Modifier.fillMaxSize(),
                centro = LatLng(t.lat, t.lng),
                zoom = t.zoom.toDouble(),
                archivoMapa = t.mapaArchivo ?: "morelia",
            ) { m, s ->
                mapaState.value = m
                estilo = s
                s.ponerIconosDeTipos(context)
                m.mostrarMiUbicacion(context, s)
                // Se vuelven a aplicar tras cada carga de estilo (cambio de territorio).
                if (satelite) s.modoSatelite(true)
                if (vista3d) m.modo3d(s, true)
            }

            // Ficha flotante sobre el pin elegido.
            elegidoId?.let(model::negocio)?.let { n ->
                movimientosCamara // se lee para recomponer al mover la cámara
                mapaState.value?.projection?.toScreenLocation(LatLng(n.lat, n.lng))?.let { p ->
                    val nombreProducto = n.producto?.let { id ->
                        model.config.productos.firstOrNull { it.id == id }?.nombre ?: Nx.nombres[id]
                    }
                    FichaFlotante(n, nombreProducto, p, alTocar = { alAbrirNegocio(n.id) }, alDiscurso = { verDiscurso = true })
                }
            }

            Column(Modifier.fillMaxWidth()) {
                val paleta: @Composable RowScope.() -> Unit = {
                    FilterChip(
                        selected = porProducto,
                        onClick = { porProducto = !porProducto },
                        label = { Text(if (porProducto) "Producto" else "Estado") },
                        leadingIcon = paletteIcon,
                    )
                }
                if (porProducto) {
                    FiltroProductos(model.negocios, model.config.productos, filtroProducto, { filtroProducto = it }, Modifier.padding(top = 8.dp), inicio = paleta)
                } else {
                    FiltroEstados(model.negocios, filtroEstado, { filtroEstado = it }, Modifier.padding(top = 8.dp), inicio = paleta)
                }
                if (model.importando) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 4.dp), color = Nx.cyan)
            }

            Column(
                Modifier.align(Alignment.CenterEnd).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (estilo?.tieneSatelite() == true) {
                    SmallFloatingActionButton(
                        onClick = { satelite = !satelite; estilo?.modoSatelite(satelite) },
                        containerColor = if (satelite) Nx.electric else Nx.panel,
                        content = vistaSateliteIcon,
                    )
                }
                SmallFloatingActionButton(
                    onClick = { vista3d = !vista3d; estilo?.let { mapaState.value?.modo3d(it, vista3d) } },
                    containerColor = if (vista3d) Nx.electric else Nx.panel,
                    content = modo3dIcon,
                )
                SmallFloatingActionButton(
                    onClick = { scope.launch { centrarEnUbicacion(context, model, mapaState) } },
                    containerColor = Nx.panel,
                    content = irADondeEstoyIcon,
                )
            }

            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (pin != null) {
                    ExtendedFloatingActionButton(
                        onClick = { alAgregarNegocio(pin, pinNombre, pinLugar) },
                        icon = addLocationIcon,
                        text = agregarAquiText,
                        containerColor = Nx.electric,
                        contentColor = Nx.ice,
                    )
                }
                elegidoId?.let(model::negocio)?.let { n ->
                    val enRuta = n.id in model.carrito
                    Surface(color = Nx.panel, shape = RoundedCornerShape(14.dp)) {
                        Row(
                            Modifier.padding(8.dp).horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Button(onClick = { alAbrirNegocio(n.id) }, content = verFichaButtonText)
                            if (n.tieneWhatsapp) {
                                IconButton(
                                    onClick = {
                                        model.escribirPorWhatsApp(
                                            context,
                                            n.whatsapp?.takeIf { it.isNotBlank() } ?: n.telefono.orEmpty(),
                                            n.nombre,
                                            n.producto,
                                        )
                                    },
                                    content = whatsappIcon,
                                )
                            }
                            n.telefono?.let { tel -> IconButton(onClick = { Abrir.llamar(context, tel) }, content = llamarIcon) }
                            IconButton(onClick = { Abrir.navegar(context, Punto(n.lat, n.lng), false) }, content = comoLlegarIcon)
                            OutlinedButton(onClick = { model.alternarCarrito(n.id) }) {
                                Text(if (enRuta) "En la ruta" else "A la ruta")
                            }
                            if (model.carrito.isNotEmpty()) Button(onClick = alArmarRuta, content = armarRutaButtonText)
                        }
                    }
                }
            }
        }
    }

    if (verDiscurso) {
        elegidoId?.let(model::negocio)?.let { n -> DiscursoHoja(model, n) { verDiscurso = false } }
    }

    if (buscandoDenue) {
        AlertDialog(
            onDismissRequest = { buscandoDenue = false },
            title = traerDelDenueText,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        textoDenue, { textoDenue = it },
                        label = queBuscarText,
                        placeholder = ejemplosBuscarText,
                        singleLine = true,
                    )
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        model.config.busquedas.flatMap { it.textos }.distinct().forEach { texto ->
                            AssistChip(onClick = { textoDenue = texto }, label = { Text(texto) })
                        }
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        // Se importa el rectángulo que se ve en pantalla.
                        mapaState.value?.projection?.visibleRegion?.latLngBounds?.let { b ->
                            model.importar(textoDenue.trim(), Rectangulo(b.latSouth, b.lonWest, b.latNorth, b.lonEast))
                        }
                        buscandoDenue = false
                    },
                    enabled = textoDenue.isNotBlank() && !model.importando,
                    content = buscarButtonText,
                )
            },
            dismissButton = { TextButton(onClick = { buscandoDenue = false }, content = cancelarBuscarButtonText) },
        )
    }

    if (dialogoServidor) {
        DialogoServidor(
            model.apiUrlActual,
            BuildConfig.API_URL,
            model::cambiarServidor,
            model::restablecerServidor,
        ) { dialogoServidor = false }
    }

    if (confirmarSalir) {
        AlertDialog(
            onDismissRequest = { confirmarSalir = false },
            title = salirDeCuentaText,
            text = {
                Text(
                    if (model.pendientes > 0) "Hay ${model.pendientes} cambios sin subir; se subirán cuando vuelvas a entrar."
                    else "Tendrás que entrar de nuevo con tu correo.",
                    color = Nx.soft,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
            confirmButton = { TextButton(onClick = { confirmarSalir = false; model.salir() }, content = salirButtonText) },
            dismissButton = { TextButton(onClick = { confirmarSalir = false }, content = cancelarDialogButtonText) },
        )
    }
}
