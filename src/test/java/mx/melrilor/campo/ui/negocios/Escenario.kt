package mx.melrilor.campo.ui.negocios

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.Datos
import mx.melrilor.campo.datos.Negocio
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.robolectric.Shadows.shadowOf

/** Tres negocios de Morelia: abarrotes (fijo), consultorio (celular) y dental (sin teléfono). */
internal fun tresNegocios(d: Datos) = d.copy(
    negocios = listOf(
        Negocio(id = "a", nombre = "Abarrotes Lupita", giro = "abarrotes", telefono = "4433012345", lat = 19.710, lng = -101.180, estado = "cliente"),
        Negocio(id = "b", nombre = "Consultorio Ruiz", giro = "consultorio médico", telefono = "443 123 4567", lat = 19.700, lng = -101.190, estado = "interesado"),
        Negocio(id = "c", nombre = "Dental Sonrisa", giro = "dental", lat = 19.750, lng = -101.150),
    ),
)

/** Pone los datos en el almacén, entra sin cuenta y abre la pestaña dada. */
internal fun abrirCon(regla: AndroidComposeTestRule<*, *>, pestana: String, datos: (Datos) -> Datos) {
    val app = ApplicationProvider.getApplicationContext<Context>().app
    runBlocking { app.almacen.cambiar(datos) }
    app.sesion.usarSinCuenta()
    regla.waitForIdle()
    regla.onNode(pestana(pestana)).performClick()
    regla.waitForIdle()
}

internal fun pestana(nombre: String) =
    hasText(nombre) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/** Concede la ubicación y deja el GPS en el punto dado (10 m de error). */
internal fun estoyEn(lat: Double, lng: Double, precision: Float = 10f) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val lm = app.getSystemService(LocationManager::class.java)
    shadowOf(lm).setLastKnownLocation(
        LocationManager.GPS_PROVIDER,
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = precision
            time = System.currentTimeMillis()
        },
    )
}

/** El botón +/✓ de la fila de un negocio en la lista. */
internal fun AndroidComposeTestRule<*, *>.botonRutaDe(nombre: String) =
    onNode(hasClickAction() and hasParent(hasText(nombre)) and
        (hasContentDescription("Agregar a la ruta") or hasContentDescription("Quitar de la ruta")))

/** Altura en pantalla de un texto, para comparar el orden de las filas. */
internal fun AndroidComposeTestRule<*, *>.alturaDe(texto: String): Float =
    onNode(hasText(texto)).fetchSemanticsNode().positionInRoot.y

/** La MapView de la pantalla. */
internal fun AndroidComposeTestRule<*, *>.vistaDelMapa(): MapView {
    fun buscar(v: View): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }
    waitForIdle()
    return checkNotNull(buscar(activity.window.decorView)) { "No hay mapa en pantalla" }
}

/** El mapa de la pantalla, ya listo. */
internal fun AndroidComposeTestRule<*, *>.mapa(): MapLibreMap {
    val vista = vistaDelMapa()
    var mapa: MapLibreMap? = null
    runOnUiThread { vista.getMapAsync { mapa = it } }
    waitForIdle()
    return checkNotNull(mapa)
}

/** Los elementos de una fuente GeoJSON del estilo cargado. */
internal fun MapLibreMap.elementos(fuente: String): List<Feature> =
    checkNotNull(style).getSourceAs<GeoJsonSource>(fuente)!!.elementos()
