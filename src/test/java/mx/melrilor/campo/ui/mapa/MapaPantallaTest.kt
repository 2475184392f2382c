/*
 * Tests the map tab of MainActivity under Robolectric against a live MapLibre map. Pin state is
 * read straight from map features and style layers: color, dimmed, selected and in-route flags.
 * Most tests open the tab with the three sample businesses a, b and c. Map taps go through tocar,
 * which projects a coordinate to screen pixels and dispatches raw touch events to the map view.
 * Tests that need an account call conCuenta, which starts the server and signs in before returning
 * to the tab, and the servidor field lets @After stop that server. Intents fired by the pin card
 * are read, one per call, from the activity shadow.
 */
package mx.melrilor.campo.ui.mapa

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.servidor.Servidor
import mx.melrilor.campo.servidor.conServidor
import mx.melrilor.campo.servidor.red
import mx.melrilor.campo.ui.EstadoNegocio
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.mexico
import mx.melrilor.campo.ui.negocio.esperarQue
import mx.melrilor.campo.ui.negocios.abrirCon
import mx.melrilor.campo.ui.negocios.elementos
import mx.melrilor.campo.ui.negocios.estoyEn
import mx.melrilor.campo.ui.negocios.mapa
import mx.melrilor.campo.ui.negocios.pestana
import mx.melrilor.campo.ui.negocios.tresNegocios
import mx.melrilor.campo.ui.negocios.vistaDelMapa
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.layers.Property
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** El mapa de negocios, con la MapView de pie y el GPS de Android. */
@RunWith(AndroidJUnit4::class)
// En pantallas angostas los diálogos con campos de texto no dejan de medirse bajo Robolectric.
@Config(qualifiers = "w800dp-h1280dp")
class MapaPantallaTest {

    /**
     * A fresh MainActivity is launched for each test.
     */
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Resolved again on every access from the application context, through the campo app
     * extension.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>().app
    /**
     * Set only by conCuenta, so tests that never sign in leave it null.
     */
    private var servidor: Servidor? = null

    @After
    fun parar() {
        servidor?.parar()
    }

    /**
     * Opens the Mapa tab over the data from tresNegocios; the ids a, b and c asserted below come
     * from that set.
     */
    private fun abrirMapa() = abrirCon(regla, "Mapa", ::tresNegocios)

    /**
     * Features of the negocios layer keyed by their id property; with associateBy, a repeated id
     * would keep only the last feature.
     */
    private fun elementosPorId() = regla.mapa().elementos("negocios").associateBy { it.getStringProperty("id") }

    /** Toque (o pulsación larga) sobre el mapa en esa coordenada. */
    private fun tocar(lat: Double, lng: Double, largo: Boolean = false) {
        val vista = regla.vistaDelMapa()
        // The projection uses the current camera, so the tap lands on the same place whatever the
        // zoom or pan.
        val p = regla.mapa().projection.toScreenLocation(LatLng(lat, lng))
        regla.runOnUiThread {
            val t = SystemClock.uptimeMillis()
            // The up event is stamped after the down event so the map sees either a plain tap or a
            // long press: 50 ms for a tap, or the long-press timeout plus 100 ms (with a 500 ms
            // timeout, 600 ms after down).
            val fin = t + if (largo) ViewConfiguration.getLongPressTimeout() + 100L else 50L
            // Both events go to the view on the UI thread, at the same pixel, with no meta state.
            vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
            vista.dispatchTouchEvent(MotionEvent.obtain(t, fin, MotionEvent.ACTION_UP, p.x, p.y, 0))
        }
        // Lets the map and Compose handle the gesture before the caller asserts.
        regla.waitForIdle()
    }

    /** El consultorio (19.70, -101.19), con celular. */
    private fun tocarElConsultorio() = tocar(19.700, -101.190)

    /**
     * nextStartedActivity consumes the intent, so successive calls read successive launches;
     * checkNotNull fails the test when nothing was started.
     */
    private fun ultimoIntent(): Intent = checkNotNull(shadowOf(regla.activity).nextStartedActivity)

    /** Arranca el servidor de pie, entra con la cuenta de prueba y deja la red con internet. */
    private fun conCuenta() {
        servidor = conServidor()
        // Signs in with the test account, blocking the test thread until the call returns.
        runBlocking { app.api.entrar("ana@campo.example", "campo123") }
        red(true)
        // Waits up to 5 s until config has loaded and the synchronizer is idle, so the map shows
        // the synced data.
        regla.esperarQue(5_000) { app.almacen.datos.value.config != null && !app.sincronizador.ocupado.value }
        // Selects the Mapa tab explicitly, because conCuenta does not go through abrirMapa.
        regla.onNode(pestana("Mapa")).performClick()
        regla.waitForIdle()
    }

    @Test
    fun losPinesSeColoreanPorEstadoOPorProductoYLosFiltrosApaganAlResto() {
        abrirMapa()
        var pines = elementosPorId()
        // Colors are compared as hex strings built from each state's color: a is a client, b
        // interested, c still to visit.
        assertEquals(hex(EstadoNegocio.CLIENTE.color), pines["a"]!!.getStringProperty("color"))
        assertEquals(hex(EstadoNegocio.INTERESADO.color), pines["b"]!!.getStringProperty("color"))
        assertEquals(hex(EstadoNegocio.POR_VISITAR.color), pines["c"]!!.getStringProperty("color"))

        // Filter chips show their name and count; scrolling first brings the chip into view before
        // the click.
        regla.onNodeWithText("Cliente · 1").performScrollTo().performClick()
        pines = elementosPorId()
        // apagado is 1 for pins the filter dims, so with the Cliente filter only a stays lit.
        assertEquals(listOf(0, 1, 1), listOf("a", "b", "c").map { pines[it]!!.getNumberProperty("apagado").toInt() })

        // Tapping Estado switches grouping to product, after which product chips with their counts
        // appear.
        regla.onNodeWithText("Estado").performClick()
        regla.onNodeWithText("CLINOVA · 2").performScrollTo().performClick()
        pines = elementosPorId()
        val negocios = app.almacen.datos.value.negocios.associateBy { it.id }
        // Pin a's color is derived from its stored product, so the test does not hard-code it; b
        // is clinova.
        assertEquals(hex(colorDeNegocio(negocios["a"]!!.producto)), pines["a"]!!.getStringProperty("color"))
        assertEquals(hex(colorDeNegocio("clinova")), pines["b"]!!.getStringProperty("color"))
        // The CLINOVA filter, which counts two businesses, leaves b and c lit and dims a.
        assertEquals(listOf(1, 0, 0), listOf("a", "b", "c").map { pines[it]!!.getNumberProperty("apagado").toInt() })
    }

    @Test
    fun tocarUnPinMuestraSuFichaYVerFichaAbreElNegocio() {
        abrirMapa()
        // The consultorio coordinate is pin b, as the elegido check below confirms.
        tocarElConsultorio()

        regla.onNodeWithText("Ofrécele CLINOVA").assertIsDisplayed()
        // elegido marks the selected feature with 1.
        assertEquals(1, elementosPorId()["b"]!!.getNumberProperty("elegido").toInt())

        regla.onNodeWithText("Ver ficha").performClick()
        // The tab bar disappearing shows the app left the map for the business screen.
        regla.onNode(pestana("Mapa")).assertDoesNotExist()
    }

    @Test
    fun tocarFueraDeLosPinesCierraLaFicha() {
        abrirMapa()
        tocarElConsultorio()

        // A point near the consultorio but off any pin; tapping empty map clears the selection.
        tocar(19.705, -101.200)

        regla.onNodeWithText("Ver ficha").assertDoesNotExist()
    }

    @Test
    fun laFichaEscribeLlamaYLlevaAlNegocio() {
        abrirMapa()
        tocarElConsultorio()

        regla.onNodeWithContentDescription("Escribirle por WhatsApp").performClick()
        // The WhatsApp link is the stored ten-digit phone with a 52 prefix, and the message goes
        // in the text query.
        assertTrue(ultimoIntent().data.toString().startsWith("https://wa.me/524431234567?text="))

        regla.onNodeWithContentDescription("Llamar").performClick()
        assertEquals("tel:4431234567", ultimoIntent().data.toString())

        regla.onNodeWithContentDescription("Cómo llegar").performClick()
        // destination is "lat,lng" as Double.toString prints them, so 19.700 becomes 19.7.
        assertEquals("19.7,-101.19", ultimoIntent().data!!.getQueryParameter("destination"))
    }

    @Test
    fun aLaRutaLlenaElCarritoYArmarRutaLaArma() {
        abrirMapa()
        tocarElConsultorio()

        regla.onNodeWithText("A la ruta").performClick()
        regla.onNodeWithText("En la ruta").assertIsDisplayed()
        // enRuta is 1 on the feature once b is in the cart.
        assertEquals(1, elementosPorId()["b"]!!.getNumberProperty("enRuta").toInt())

        regla.onNodeWithText("Armar ruta").performClick()
        // The route sheet counts the one stop that was added.
        regla.onNodeWithText("Guardar ruta · 1 paradas").assertIsDisplayed()
    }

    @Test
    fun elBotonDelDiscursoAbreLaHoja() {
        abrirMapa()
        tocarElConsultorio()

        regla.onNodeWithContentDescription("Preparar discurso con IA").performClick()

        regla.onNodeWithText("Discurso para Consultorio Ruiz").assertIsDisplayed()
    }

    @Test
    fun unaPulsacionLargaDejaUnPinYAgregarAquiAbreElAltaEnEsePunto() {
        abrirMapa()
        // useUnmergedTree is needed because the label sits inside a merged node.
        regla.onNodeWithText("Agregar aquí", useUnmergedTree = true).assertDoesNotExist()

        tocar(19.705, -101.200, largo = true)
        // A long press drops exactly one feature into the pin layer.
        assertEquals(1, regla.mapa().elementos("pin").size)

        regla.onNodeWithText("Agregar aquí", useUnmergedTree = true).performClick()
        regla.onNodeWithText("Nuevo negocio").assertIsDisplayed()
        // The new-business form shows the pressed point with six decimals, formatted with the
        // mexico locale so the separators match.
        regla.onNodeWithText(String.format(mexico, "%.6f, %.6f", 19.705, -101.200)).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun irADondeEstoyCentraElMapaEnLaPosicion() {
        // The fake GPS fix is set before the map opens, so a reading is already available.
        estoyEn(19.720, -101.170)
        abrirMapa()

        regla.onNodeWithContentDescription("Ir a donde estoy").performClick()
        regla.waitForIdle()

        val camara = regla.mapa().cameraPosition
        assertEquals(19.720, camara.target!!.latitude, 1e-6)
        assertEquals(-101.170, camara.target!!.longitude, 1e-6)
        // Centering also sets the zoom to exactly 16.
        assertEquals(16.0, camara.zoom, 1e-9)
    }

    @Test
    fun irADondeEstoySinPosicionAvisa() {
        abrirMapa()

        regla.onNodeWithContentDescription("Ir a donde estoy").performClick()

        // With no fix yet, the button shows this notice instead of moving the camera.
        regla.onNodeWithText("Aún no hay lectura del GPS; intenta en unos segundos").assertIsDisplayed()
    }

    @Test
    fun pidePermisoDeUbicacionYAlConcederloMuestraDondeEstas() {
        abrirMapa()
        // Opening the map asks for location permission; the request is read back from the activity
        // shadow.
        val pedido = shadowOf(regla.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido.requestedPermissions)
        // The location component stays off until permission is granted.
        assertFalse(regla.mapa().locationComponent.isLocationComponentActivated)

        estoyEn(19.720, -101.170)
        // The grant is delivered by hand on the UI thread with every code GRANTED, after a fix was
        // set, so the component can turn on.
        regla.runOnUiThread {
            regla.activity.onRequestPermissionsResult(
                pedido.requestCode,
                pedido.requestedPermissions,
                IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
            )
        }
        regla.waitForIdle()

        assertTrue(regla.mapa().locationComponent.isLocationComponentActivated)
    }

    @Test
    fun sateliteY3dCambianElEstiloYLaCamara() {
        abrirMapa()
        val mapa = regla.mapa()

        regla.onNodeWithContentDescription("Vista satélite").performClick()
        // Satellite view shows the satelite layer and hides tierra.
        assertEquals(Property.VISIBLE, mapa.style!!.getLayer("satelite")!!.visibility.value)
        assertEquals(Property.NONE, mapa.style!!.getLayer("tierra")!!.visibility.value)

        regla.onNodeWithContentDescription("Modo 3D").performClick()
        regla.waitForIdle()
        // 3D mode tilts the camera to 55 degrees, zooms to at least 16.5 and shows the 3D building
        // layer.
        assertEquals(55.0, mapa.cameraPosition.tilt, 1e-9)
        assertTrue(mapa.cameraPosition.zoom >= 16.5)
        assertEquals(Property.VISIBLE, mapa.style!!.getLayer("edificios-3d")!!.visibility.value)

        // Toggling both buttons again hides the satellite layer and returns the tilt to 0.
        regla.onNodeWithContentDescription("Vista satélite").performClick()
        regla.onNodeWithContentDescription("Modo 3D").performClick()
        regla.waitForIdle()
        assertEquals(Property.NONE, mapa.style!!.getLayer("satelite")!!.visibility.value)
        assertEquals(0.0, mapa.cameraPosition.tilt, 1e-9)
    }

    @Test
    fun traerDelDenueImportaLoQueSeVeEnElMapa() {
        // The import needs an account, unlike the case in traerDelDenueSinCuentaAvisa.
        conCuenta()
        regla.onNodeWithContentDescription("Traer negocios del DENUE").performClick()

        // The dialog's only text field; onNode fails if more than one node matches.
        regla.onNode(hasSetTextAction()).performTextReplacement("gimnasio")
        regla.onNodeWithText("Buscar").performClick()
        // Waits up to 5 s for the import to store the gym that lies inside the visible area.
        regla.esperarQue(5_000) { app.almacen.datos.value.negocios.any { it.nombre == "Gimnasio Titán" } }

        // El de Uruapan queda fuera del rectángulo que se ve (Morelia).
        assertTrue(app.almacen.datos.value.negocios.none { it.nombre == "Gimnasio Fuerza Uruapan" })
    }

    @Test
    fun traerDelDenueSinCuentaAvisa() {
        abrirMapa()
        regla.onNodeWithContentDescription("Traer negocios del DENUE").performClick()

        regla.onNode(hasSetTextAction()).performTextReplacement("farmacia")
        regla.onNodeWithText("Buscar").performClick()

        regla.onNodeWithText("Traer del DENUE necesita tu cuenta", substring = true).assertIsDisplayed()
    }

    @Test
    fun configurarServidorDesdeElMenu() {
        abrirMapa()
        regla.onNodeWithContentDescription("Más opciones").performClick()
        regla.onNodeWithText("Configurar servidor (Local / VPS)").performClick()

        // The typed address is saved to sesion.apiUrl, which is read back below.
        regla.onNode(hasSetTextAction()).performTextReplacement("http://campo.local:8787")
        regla.onNodeWithText("Guardar").performClick()

        assertEquals("http://campo.local:8787", app.sesion.apiUrl.value)
    }

    @Test
    fun sinCuentaEntrarConMiCuentaLlevaALaEntrada() {
        abrirMapa()
        regla.onNodeWithContentDescription("Más opciones").performClick()
        // Without an account the menu offers no Salir entry.
        regla.onNodeWithText("Salir", substring = true).assertDoesNotExist()

        regla.onNodeWithText("Entrar con mi cuenta").performClick()

        regla.onNodeWithText("Usar sin cuenta por ahora").assertExists()
        // Choosing to sign in clears the no-account flag and shows the entry screen.
        assertFalse(app.sesion.sinCuenta.value)
    }

    @Test
    fun salirPideConfirmacionYCierraLaSesion() {
        conCuenta()
        regla.onNodeWithContentDescription("Más opciones").performClick()
        regla.onNodeWithText("Salir (Ana Ruiz Méndez)").performClick()
        regla.onNodeWithText("¿Salir de tu cuenta?").assertIsDisplayed()
        // Cancelling the confirmation keeps the token.
        regla.onNodeWithText("Cancelar").performClick()
        assertTrue(app.sesion.token.value != null)

        regla.onNodeWithContentDescription("Más opciones").performClick()
        regla.onNodeWithText("Salir (Ana Ruiz Méndez)").performClick()
        // Exact match on Salir hits the confirm button, not the menu entry that also carries the
        // name.
        regla.onNodeWithText("Salir").performClick()
        // Sign-out finishes asynchronously, so the test waits up to 5 s for the token to clear.
        regla.esperarQue(5_000) { app.sesion.token.value == null }

        regla.onNodeWithText("Usar sin cuenta por ahora").assertExists()
        assertNull(app.sesion.token.value)
    }

    @Test
    fun elegirTerritorioMueveElMapaYLoGuarda() {
        abrirMapa()

        regla.onNodeWithContentDescription("Elegir territorio").performClick()
        regla.onNodeWithText("Palenque, Chiapas").performClick()
        regla.waitForIdle()

        val camara = regla.mapa().cameraPosition
        // Picking a territory centers the camera on it, stores its id in the session and shows its
        // name.
        assertEquals(17.5095, camara.target!!.latitude, 1e-6)
        assertEquals(-91.9825, camara.target!!.longitude, 1e-6)
        assertEquals("palenque", app.sesion.territorioId)
        regla.onNodeWithText("Palenque, Chiapas").assertIsDisplayed()
    }
}
