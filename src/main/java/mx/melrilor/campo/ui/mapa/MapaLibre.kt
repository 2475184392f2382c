package mx.melrilor.campo.ui.mapa

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mx.melrilor.campo.datos.tienePermisoDeUbicacion
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/** Coordenadas de referencia de Morelia y Palenque. */
val MORELIA = LatLng(19.7026, -101.1920)
val PALENQUE = LatLng(17.5095, -91.9825)

/**
 * Mapa de MapLibre para Compose, con la `MapView` sincronizada con el ciclo de
 * vida.
 *
 * `alListo` recibe el mapa y el estilo cada vez que se termina de cargar uno.
 */
@Composable
fun MapaLibre(
    modifier: Modifier = Modifier,
    centro: LatLng = MORELIA,
    zoom: Double = 13.0,
    /**
     * Archivo del estilo base (ver `MapaBase.estilo`). Si cambia, se carga el
     * estilo nuevo en el mismo mapa.
     */
    archivoMapa: String = "morelia",
    /**
     * `false` deja el mapa fijo: no responde a ningún gesto.
     */
    gestos: Boolean = true,
    alListo: (MapLibreMap, Style) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Se lee siempre la versión más reciente de `alListo`, aunque el mapa se haya
    // creado en una composición anterior.
    val listoState = rememberUpdatedState(alListo)

    // El mapa ya listo; null hasta que `getMapAsync` lo entrega.
    val mapaActual = remember { mutableStateOf<MapLibreMap?>(null) }
    // El archivo de estilo cargado en el mapa.
    val archivoCargado = remember { mutableStateOf(archivoMapa) }

    val view = remember {
        MapLibreMapOptions.createFromAttributes(context)
            .camera(CameraPosition.Builder().target(centro).zoom(zoom).build())
            .compassEnabled(false)
            .logoEnabled(false)
            .attributionEnabled(true)
            .minZoomPreference(4.5)
            .maxZoomPreference(20.0)
            .let { opciones ->
                MapView(context, opciones).also { vista ->
                    vista.onCreate(null)
                    vista.getMapAsync { mapa ->
                        mapaActual.value = mapa
                        // Rotation and tilt start off; `modo3d` turns them on with the 3d view.
                        mapa.uiSettings.isRotateGesturesEnabled = false
                        mapa.uiSettings.isTiltGesturesEnabled = false
                        // `gestos` is read only once, when the map first becomes ready, so later
                        // changes to it do not reach the map.
                        if (!gestos) {
                            mapa.uiSettings.setAllGesturesEnabled(false)
                        }
                        mapa.setStyle(
                            Style.Builder().fromJson(MapaBase.estilo(context, archivoMapa)),
                        ) { estilo -> listoState.value(mapa, estilo) }
                    }
                }
            }
    }

    // Si cambia el archivo de estilo, se carga el nuevo y se vuelve a avisar a
    // `alListo`.
    val mapa = mapaActual.value
    // The map is a key so this reruns once `getMapAsync` delivers it: a file changed before then
    // is loaded at that point, because the first load used the file from the first composition.
    LaunchedEffect(archivoMapa, mapa) {
        val m = mapaActual.value ?: return@LaunchedEffect
        // This skips the style already set in `getMapAsync`, so the first arrival of the map does
        // not load it twice.
        if (archivoCargado.value == archivoMapa) return@LaunchedEffect
        // This is marked before `setStyle`, so a rerun for the same file returns early instead of
        // starting a second load.
        archivoCargado.value = archivoMapa
        m.setStyle(Style.Builder().fromJson(MapaBase.estilo(context, archivoMapa))) { estilo ->
            listoState.value(m, estilo)
        }
    }

    // Pasa los eventos del ciclo de vida a la vista y la destruye al salir.
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, evento ->
            when (evento) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        // Adding the observer to a lifecycle that is already started or resumed replays those
        // events, so the view receives `onStart` and `onResume` right away.
        lifecycle.addObserver(observer)
        // Once the observer is removed, no more events arrive. The view is paused and stopped here
        // only if the lifecycle reached those states, and it is always destroyed last.
        onDispose {
            lifecycle.removeObserver(observer)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
            view.onDestroy()
        }
    }

    // The factory returns the remembered view, so every recomposition shows the same `MapView`.
    AndroidView(factory = { view }, modifier = modifier)
}

/** Sustituye el contenido de una fuente GeoJSON del estilo, si existe. */
fun poner(estilo: Style, fuente: String, geojson: JsonObject) {
    (estilo.getSourceAs<GeoJsonSource>(fuente))?.setGeoJson(geojson.toString())
}

/** Inclinación de la cámara en la vista de edificado. */
private const val INCLINACION_3D = 55.0

/** Zoom mínimo al que se entra a la vista 3d. */
private const val ZOOM_3D = 16.5

/**
 * Enciende o apaga el edificado en relieve y la inclinación de la cámara.
 *
 * Al encender, inclina la cámara y acerca hasta [ZOOM_3D] si hace falta; al
 * apagar, vuelve a la vista cenital orientada al norte.
 */
fun MapLibreMap.modo3d(estilo: Style, encendido: Boolean) {
    // If both layers exist, exactly one of flat and 3d buildings is visible at a time.
    estilo.getLayer("edificios")?.setProperties(
        PropertyFactory.visibility(if (encendido) Property.NONE else Property.VISIBLE),
    )
    estilo.getLayer("edificios-3d")?.setProperties(
        PropertyFactory.visibility(if (encendido) Property.VISIBLE else Property.NONE),
    )

    uiSettings.isTiltGesturesEnabled = encendido
    // La rotación solo se permite mientras la vista 3d está encendida.
    uiSettings.isRotateGesturesEnabled = encendido

    // Apagar devuelve la cámara a cenital con el zoom intacto; si ya lo está, no
    // hay nada que animar.
    val camara = cameraPosition
    if (!encendido && camara.tilt == 0.0 && camara.bearing == 0.0) return
    val destino = CameraPosition.Builder(camara)
        .tilt(if (encendido) INCLINACION_3D else 0.0)
        // Al apagar, el rumbo también vuelve al norte.
        .bearing(if (encendido) camara.bearing else 0.0)
        .apply { if (encendido && camara.zoom < ZOOM_3D) zoom(ZOOM_3D) }
        .build()
    // This animation lasts 700 ms.
    animateCamera(CameraUpdateFactory.newCameraPosition(destino), 700)
}

/** ¿El estilo lleva la capa de satélite? */
fun Style.tieneSatelite(): Boolean = getLayer("satelite") != null

/** Las capas base que se ocultan mientras se ve el satélite. */
private val BAJO_EL_SATELITE =
    listOf("osm-online", "tierra", "vegetacion", "parques", "relieve", "agua", "edificios")

/**
 * Muestra u oculta la capa de satélite, si el estilo la tiene.
 *
 * Al encenderla se ocultan las capas base y se aclaran calles y avenidas; al
 * apagarla vuelven las capas base, salvo el edificado plano si el edificado 3d
 * está visible.
 */
fun Style.modoSatelite(encendido: Boolean) {
    val satelite = getLayer("satelite") ?: return
    satelite.setProperties(
        PropertyFactory.visibility(if (encendido) Property.VISIBLE else Property.NONE),
    )

    if (encendido) {
        BAJO_EL_SATELITE.forEach { getLayer(it)?.setProperties(PropertyFactory.visibility(Property.NONE)) }
    } else {
        // El edificado plano no vuelve si el 3d está encendido.
        val edificios3d = getLayer("edificios-3d")?.visibility?.value == Property.VISIBLE
        BAJO_EL_SATELITE.filterNot { it == "edificios" && edificios3d }
            .forEach { getLayer(it)?.setProperties(PropertyFactory.visibility(Property.VISIBLE)) }
    }

    // Calles y avenidas se aclaran sobre la foto y se restauran al volver.
    listOf("calles", "avenidas").forEach { capa ->
        getLayer(capa)?.setProperties(
            PropertyFactory.lineOpacity(if (encendido) 0.45f else 1f),
        )
    }
}

/**
 * Última ubicación conocida del componente de ubicación, o `null` si no está
 * activado o si falla la lectura.
 */
@SuppressLint("MissingPermission")
fun MapLibreMap.ultimaUbicacion(): Location? = runCatching {
    // Any exception while reading the location also yields null.
    if (locationComponent.isLocationComponentActivated) locationComponent.lastKnownLocation else null
}.getOrNull()

/**
 * Punto de ubicación del usuario, activado solo si ya hay permiso de ubicación;
 * si no lo hay o la activación falla, el mapa sigue siendo usable.
 */
@SuppressLint("MissingPermission")
fun MapLibreMap.mostrarMiUbicacion(context: Context, estilo: Style) {
    // Without permission, the location component is never activated.
    if (!tienePermisoDeUbicacion(context)) return
    // A failure during activation or enabling is discarded, and the map stays usable.
    runCatching {
        locationComponent.activateLocationComponent(
            LocationComponentActivationOptions.Builder(context, estilo)
                .useDefaultLocationEngine(true)
                .build(),
        )
        locationComponent.isLocationComponentEnabled = true
    }
}

// --- Fábricas de GeoJSON ------------------------------------------------

fun punto(lat: Double, lng: Double, propiedades: Map<String, Any?> = emptyMap()): JsonObject =
    buildJsonObject {
        put("type", "Feature")
        putJsonObject("geometry") {
            put("type", "Point")
            // GeoJSON puts longitude first: `MORELIA` becomes `[-101.1920, 19.7026]`.
            putJsonArray("coordinates") { add(JsonPrimitive(lng)); add(JsonPrimitive(lat)) }
        }
        putJsonObject("properties") {
            for ((k, v) in propiedades) {
                when (v) {
                    // Null values are left out of the properties. Booleans are stored as 1 or 0,
                    // and any other non-number value is stored as its `toString()`.
                    null -> Unit
                    is Number -> put(k, v)
                    is Boolean -> put(k, if (v) 1 else 0)
                    else -> put(k, v.toString())
                }
            }
        }
    }

fun linea(puntos: List<LatLng>): JsonObject = buildJsonObject {
    put("type", "Feature")
    putJsonObject("geometry") {
        put("type", "LineString")
        put("coordinates", buildJsonArray {
            // Each point is written as longitude, latitude. An empty list gives an empty
            // coordinates array.
            for (p in puntos) add(buildJsonArray { add(JsonPrimitive(p.longitude)); add(JsonPrimitive(p.latitude)) })
        })
    }
    // An empty properties object is still written.
    putJsonObject("properties") {}
}

fun coleccion(elementos: List<JsonObject>): JsonObject = buildJsonObject {
    put("type", "FeatureCollection")
    // An empty list gives a collection with an empty features array.
    put("features", buildJsonArray { for (e in elementos) add(e) })
}
