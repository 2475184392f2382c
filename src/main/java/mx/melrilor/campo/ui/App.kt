package mx.melrilor.campo.ui

import android.net.Uri
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import mx.melrilor.campo.app
import mx.melrilor.campo.ui.entrar.EntrarPantalla
import mx.melrilor.campo.ui.inicio.InicioPantalla
import mx.melrilor.campo.ui.mapa.MapaPantalla
import mx.melrilor.campo.ui.negocio.NegocioPantalla
import mx.melrilor.campo.ui.negocios.NegociosPantalla
import mx.melrilor.campo.ui.rutas.ArmarRutaPantalla
import mx.melrilor.campo.ui.rutas.RutaPantalla
import mx.melrilor.campo.ui.rutas.RutasPantalla
import mx.melrilor.campo.ui.tema.Nx
import mx.melrilor.campo.ui.tema.TemaCampo
import org.maplibre.android.geometry.LatLng

/** Las pestañas de la barra inferior: ruta, icono y etiqueta. */
private val PESTANAS = listOf(
    Pestana("inicio", "Inicio", Icons.Default.Home),
    Pestana("mapa", "Mapa", Icons.Default.Map),
    Pestana("negocios", "Negocios", Icons.AutoMirrored.Filled.List),
    Pestana("rutas", "Rutas", Icons.Default.Route)
)

/**
 * Raíz de la app. Sin token y sin modo sin cuenta se muestra la entrada; si no,
 * la llave de la sesión es `key` del contenido de adentro, así que entrar o
 * salir cambia la llave, recompone y crea un `CampoViewModel` nuevo.
 */
@Composable
fun AppCampo() {
    val app = LocalContext.current.app
    val token by app.sesion.token.collectAsStateWithLifecycle()
    val sinCuenta by app.sesion.sinCuenta.collectAsStateWithLifecycle()

    TemaCampo {
        val llave = when {
            // A token change yields a different key and so a fresh ViewModel and navigation; only
            // two tokens with the same hash code would share one. A token takes precedence over
            // `sinCuenta` when both are set.
            token != null -> token.hashCode().toString()
            sinCuenta -> "sin-cuenta"
            else -> null
        }
        if (llave == null) {
            // Sin sesión no queda vivo ningún CampoViewModel de las anteriores.
            val dueno = LocalViewModelStoreOwner.current
            LaunchedEffect(dueno) { dueno?.viewModelStore?.clear() }
            EntrarPantalla(
                api = app.api,
                sesion = app.sesion,
                correoInicial = app.sesion.ultimoCorreo,
                usarSinCuenta = app.sesion::usarSinCuenta
            )
        } else {
            // Nueva llave en cada sesión: al re-entrar construye un VM limpio.
            key(llave) {
                // The ViewModel store outlives this composition, so without a per-session key
                // `viewModel()` would hand back the previous session's instance even though
                // `key(llave)` recomposes; "campo:$llave" makes each session get its own.
                val model: CampoViewModel = viewModel(
                    key = "campo:$llave",
                    factory = viewModelFactory { initializer { CampoViewModel(app) } }
                )
                Navegacion(model)
            }
        }
    }
}

/**
 * Arma el punto de un pin nuevo y abre el registro.
 */
fun NavHostController.nuevoNegocio(
    punto: LatLng?,
    nombre: String? = null,
    lugarId: String? = null
) = navigate(
    "nuevo?lat=${punto?.latitude ?: ""}&lng=${punto?.longitude ?: ""}" +
        "&nombre=${Uri.encode(nombre.orEmpty())}" +
        "&lugar=${Uri.encode(lugarId.orEmpty())}"
)

/** Navegación entera: las cuatro pestañas y las pantallas que se apilan. */
@Composable
private fun Navegacion(model: CampoViewModel) {
    // This runs inside `key(llave)`, so each session starts with a new controller and a back stack
    // at "inicio".
    val controller = rememberNavController()
    val backStack by controller.currentBackStackEntryAsState()
    val rutaActual = backStack?.destination?.route
    val hospedador = remember { SnackbarHostState() }

    // Los avisos que empuja el VM salen como snackbar desde aquí, para que se
    // vean del mismo modo sin importar en qué pantalla estés.
    LaunchedEffect(model) {
        // `showSnackbar` suspends until the snackbar goes away, so avisos are shown one at a time
        // in arrival order. The loop restarts with each new model.
        for (aviso in model.avisos) {
            hospedador.showSnackbar(aviso)
        }
    }

    // Cuando se pide abrir un negocio desde fuera de la navegación, lo abrimos
    // en cuanto haya navegación montada.
    val contexto = LocalContext.current
    val app = contexto.app
    // The value is set back to null after navigating, so a collector that restarts (for example
    // with a new controller after re-entering) doesn't reopen the same business. Null values are
    // ignored. `launchSingleTop` keeps a second request for the same route from stacking a
    // duplicate entry on top.
    LaunchedEffect(controller) {
        app.abrirNegocio.collect { id ->
            if (id != null) {
                controller.navigate("negocio/$id") { launchSingleTop = true }
                app.abrirNegocio.value = null // consumido
            }
        }
    }

    Scaffold(
        bottomBar = {
            // La barra de pestañas solo aparece en las pestañas de primer nivel.
            if (PESTANAS.any { it.ruta == rutaActual }) {
                NavigationBar(containerColor = Nx.navy) {
                    PESTANAS.forEach { pestana ->
                        val seleccionada = rutaActual == pestana.ruta
                        NavigationBarItem(
                            selected = seleccionada,
                            onClick = {
                                controller.navigate(pestana.ruta) {
                                    // Comportamiento de pestañas: volver a la
                                    // raíz donde ibas y conservar su estado.
                                    popUpTo(controller.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(pestana.icono, contentDescription = null) },
                            label = { Text(pestana.nombre) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = Nx.cyan,
                                selectedTextColor = Nx.fg,
                                indicatorColor = Nx.line2
                            )
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(hostState = hospedador) },
        // Sin insets propias del Scaffold: el padding `relleno` solo reserva el
        // hueco de la barra inferior y cada pantalla pinta hasta los bordes.
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { relleno ->
        NavHost(
            navController = controller,
            startDestination = "inicio",
            modifier = Modifier
                .padding(relleno)
                .consumeWindowInsets(relleno)
        ) {
            composable("inicio") {
                InicioPantalla(
                    model = model,
                    alAbrirNegocio = { id -> controller.navigate("negocio/$id") },
                    alAbrirRuta = { id -> controller.navigate("ruta/$id") },
                    alVerRutas = {
                        controller.navigate("rutas") {
                            // Same options as a tab tap, so this behaves exactly like choosing the
                            // Rutas tab.
                            popUpTo(controller.graph.findStartDestination().id) {
                                saveState = true
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                )
            }
            composable("mapa") {
                MapaPantalla(
                    model = model,
                    alAbrirNegocio = { id -> controller.navigate("negocio/$id") },
                    alAgregarNegocio = { punto, nombre, lugar ->
                        controller.nuevoNegocio(punto, nombre, lugar)
                    },
                    alArmarRuta = { controller.navigate("armar-ruta") }
                )
            }
            composable("negocios") {
                NegociosPantalla(
                    campo = model,
                    abrirNegocio = { id -> controller.navigate("negocio/$id") },
                    armarRuta = { controller.navigate("armar-ruta") }
                )
            }
            composable("rutas") {
                RutasPantalla(
                    campo = model,
                    abrirRuta = { id -> controller.navigate("ruta/$id") },
                    armarRuta = { controller.navigate("armar-ruta") },
                    elegirNegocios = {
                        controller.navigate("negocios") { launchSingleTop = true }
                    }
                )
            }

            // Detalle del negocio. El id viaja en la ruta.
            composable("negocio/{id}") { entrada ->
                val id = entrada.arguments?.getString("id")
                // `negocioId` is null only if the entry carries no "id" argument.
                NegocioPantalla(
                    model = model,
                    negocioId = id,
                    alVolver = { controller.popBackStack() }
                )
            }

            // Registro de un negocio nuevo; los datos llegan en el query, vacíos
            // por defecto.
            composable(
                route = "nuevo?lat={lat}&lng={lng}&nombre={nombre}&lugar={lugar}",
                arguments = listOf(
                    navArgument("lat") { type = NavType.StringType; defaultValue = "" },
                    navArgument("lng") { type = NavType.StringType; defaultValue = "" },
                    navArgument("nombre") { type = NavType.StringType; defaultValue = "" },
                    navArgument("lugar") { type = NavType.StringType; defaultValue = "" }
                )
            ) { entrada ->
                val args = entrada.arguments
                // Both coordinates must parse for a point to be built. "lat=19.43&lng=-99.13"
                // gives LatLng(19.43, -99.13). The empty default, or either value missing, gives a
                // null point.
                val lat = args?.getString("lat")?.toDoubleOrNull()
                val lng = args?.getString("lng")?.toDoubleOrNull()
                // An empty `lugar` becomes null. `nombre` stays an empty string when absent.
                NegocioPantalla(
                    model = model,
                    negocioId = null,
                    puntoNuevo = if (lat != null && lng != null) LatLng(lat, lng) else null,
                    nombreNuevo = args?.getString("nombre").orEmpty(),
                    lugarId = args?.getString("lugar")?.ifEmpty { null },
                    alVolver = { controller.popBackStack() }
                )
            }
            composable("armar-ruta") {
                ArmarRutaPantalla(
                    campo = model,
                    volver = { controller.popBackStack() },
                    // Al crearla, abrir la ruta y sacar el armado de la pila.
                    alGuardar = { id ->
                        controller.navigate("ruta/$id") {
                            // Removing the builder, itself included, means going back from the new
                            // route returns to whatever screen opened the builder.
                            popUpTo("armar-ruta") { inclusive = true }
                        }
                    }
                )
            }
            // A missing id reaches the screen as an empty string, not null.
            composable("ruta/{id}") { entrada ->
                RutaPantalla(
                    campo = model,
                    id = entrada.arguments?.getString("id").orEmpty(),
                    abrirNegocio = { id -> controller.navigate("negocio/$id") },
                    volver = { controller.popBackStack() }
                )
            }
        }
    }
}
