/*
 * Compose UI tests, run under Robolectric, for the screen of a single route. Each test calls
 * abrirRuta, which starts MainActivity on the Rutas tab with the conRutas data and taps "Ruta del
 * centro", whose three stops are v1 (done), v2 and v3. Tests then act through clicks, the overflow
 * menu or text replacement. They check the shown text, the map features read with mapa and
 * elementos, the intents recorded by Robolectric's shadow of the activity, or app.almacen.datos
 * directly. Tests that change data first poll with esperarQue, limit 5_000, until the store shows
 * the change.
 */
package mx.melrilor.campo.ui.rutas

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.app
import mx.melrilor.campo.ui.EstadoVisita
import mx.melrilor.campo.ui.mapa.hex
import mx.melrilor.campo.ui.negocio.esperarQue
import mx.melrilor.campo.ui.negocios.abrirCon
import mx.melrilor.campo.ui.negocios.elementos
import mx.melrilor.campo.ui.negocios.estoyEn
import mx.melrilor.campo.ui.negocios.mapa
import mx.melrilor.campo.ui.negocios.pestana
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.geojson.LineString
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Seguir una ruta: mapa, avance, la siguiente parada, el menú y cada parada. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class RutaPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, not stored values, so each read fetches the current app and the current
     * value of almacen.datos; a stored list would still hold the data from before the UI acted.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>().app
    private val visitas get() = app.almacen.datos.value.visitas

    /** "Ruta del centro": Abarrotes hecha, Consultorio y Dental pendientes. */
    private fun abrirRuta() {
        abrirCon(regla, "Rutas", ::conRutas)
        regla.onNodeWithText("Ruta del centro").performClick()
        regla.waitForIdle()
    }

    private fun menu(opcion: String) {
        regla.onNodeWithContentDescription("Más opciones").performClick()
        regla.onNodeWithText(opcion).performClick()
    }

    /**
     * checkNotNull makes a click that started no activity fail right here, instead of as a null
     * dereference inside the assertion.
     */
    private fun ultimoIntent(): Intent = checkNotNull(shadowOf(regla.activity).nextStartedActivity)

    /**
     * Matches a node whose direct parent carries the business name, so when every stop row has the
     * same buttons it picks the one in that business's row.
     */
    private fun deLaFila(negocio: String) = hasParent(hasText(negocio))

    @Test
    fun muestraElTrazoYLasParadasNumeradasConSuAvance() {
        abrirRuta()
        // conRutas gives r1 three visits, and only v1 is "hecha", hence 1 de 3.
        regla.onNodeWithText("1 de 3 visitados").assertIsDisplayed()

        val mapa = regla.mapa()
        // The route line is a single LineString with one coordinate per stop, so three stops give
        // three points.
        assertEquals(3, (mapa.elementos("trazo").single().geometry() as LineString).coordinates().size)
        val paradas = mapa.elementos("paradas")
        // Stop features come out in visit order and carry that order as the number shown on the
        // map.
        assertEquals(listOf(1, 2, 3), paradas.map { it.getNumberProperty("orden").toInt() })
        // paradas[0] is v1, done, so it takes the HECHA color; paradas[1] is v2, still pending;
        // colors are compared in the form produced by hex.
        assertEquals(hex(EstadoVisita.HECHA.color), paradas[0].getStringProperty("color"))
        assertEquals(hex(EstadoVisita.PENDIENTE.color), paradas[1].getStringProperty("color"))
    }

    @Test
    fun laSiguienteParadaLlamaNavegaYAbreLasSiguientesEnMaps() {
        abrirRuta()
        // v1 is done, so the next stop is the first pending one, v2, and the label shows its order
        // number 2.
        regla.onNodeWithText("SIGUIENTE · 2").assertIsDisplayed()

        regla.onNodeWithContentDescription("Llamar").performClick()
        // The call button opens a tel: URI with the phone of the next stop's business.
        assertEquals("tel:4431234567", ultimoIntent().data.toString())

        // Sin la app de Maps, la navegación abre la ruta web hasta el consultorio.
        regla.onNodeWithText("Navegar").performClick()
        val navegar = ultimoIntent().data!!
        assertEquals("19.7,-101.19", navegar.getQueryParameter("destination"))
        // travelmode stays driving until "Voy a pie" is picked from the menu, as
        // aPieNavegaCaminando checks.
        assertEquals("driving", navegar.getQueryParameter("travelmode"))

        // Solo las pendientes: el consultorio de paso y el dental de destino.
        regla.onNodeWithText("Abrir las siguientes en Google Maps").performClick()
        val siguientes = ultimoIntent().data!!
        assertEquals("19.7,-101.19", siguientes.getQueryParameter("waypoints"))
        assertEquals("19.75,-101.15", siguientes.getQueryParameter("destination"))
    }

    @Test
    fun anotarLaSiguienteGuardaLaVisitaConDondeEstas() {
        // The position is set before the route opens, and the saved visit carries it: v2 gets lat
        // 19.7002.
        estoyEn(19.7002, -101.1901, precision = 5f)
        abrirRuta()

        regla.onNodeWithText("Anotar visita").performClick()
        regla.onNodeWithText("Le interesa").performClick()
        regla.onNodeWithText("Guardar visita").performClick()
        // The test waits until the store shows v2 as "hecha" before reading it.
        regla.esperarQue(5_000) { visitas.first { it.id == "v2" }.estado == "hecha" }

        val v2 = visitas.first { it.id == "v2" }
        assertEquals(19.7002, v2.lat!!, 1e-9)
        // Choosing "Le interesa" also sets business b, the one of v2, to "interesado".
        assertEquals("interesado", app.almacen.datos.value.negocios.first { it.id == "b" }.estado)
        // With v2 done, the counter becomes 2 de 3 and the next stop moves on to v3, order 3.
        regla.onNodeWithText("2 de 3 visitados").assertIsDisplayed()
        regla.onNodeWithText("SIGUIENTE · 3").assertIsDisplayed()
    }

    @Test
    fun ordenarPendientesPoneLaMasCercanaPrimero() {
        // This point lies next to Dental (19.75, -101.15, the Maps destination in the navigation
        // test), so v3 should go before v2; v1, already done, keeps order 1.
        estoyEn(19.751, -101.151)
        abrirRuta()

        menu("Ordenar pendientes por cercanía")
        regla.esperarQue(5_000) { visitas.first { it.id == "v3" }.orden == 2 }

        // Only pending stops are reordered: r1's orders become v1 1, v3 2, v2 3.
        assertEquals(listOf("v1" to 1, "v3" to 2, "v2" to 3), visitas.filter { it.rutaId == "r1" }.sortedBy { it.orden }.map { it.id to it.orden })
        // The label shows the order number, so after reordering "SIGUIENTE · 2" now means v3.
        regla.onNodeWithText("SIGUIENTE · 2").assertIsDisplayed()
    }

    @Test
    fun aPieNavegaCaminando() {
        abrirRuta()
        // This menu entry switches the travel mode that Navegar puts in the Maps intent.
        menu("Voy a pie")

        regla.onNodeWithText("Navegar").performClick()

        assertEquals("walking", ultimoIntent().data!!.getQueryParameter("travelmode"))
    }

    // En 411 dp la ventana del diálogo con sus dos campos no deja de medirse bajo Robolectric.
    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    fun cambiarNombreYFecha() {
        abrirRuta()
        menu("Cambiar nombre o fecha")

        // Each text field is found by its set-text action plus its label text, and
        // performTextReplacement replaces whatever it held.
        regla.onNode(hasSetTextAction() and hasText("Nombre")).performTextReplacement("Centro y mercado")
        regla.onNode(hasSetTextAction() and hasText("Fecha (AAAA-MM-DD)")).performTextReplacement("2030-03-05")
        regla.onNodeWithText("Guardar").performClick()
        // The test waits on the new name, then reads the date from the same route, which keeps the
        // AAAA-MM-DD text as entered.
        regla.esperarQue(5_000) { app.almacen.datos.value.rutas.first { it.id == "r1" }.nombre == "Centro y mercado" }

        assertEquals("2030-03-05", app.almacen.datos.value.rutas.first { it.id == "r1" }.fecha)
        regla.onNodeWithText("Centro y mercado").assertIsDisplayed()
    }

    @Test
    fun borrarLaRutaPideConfirmacion() {
        abrirRuta()
        menu("Borrar ruta")
        regla.onNodeWithText("¿Borrar esta ruta?").assertIsDisplayed()
        // Cancel closes the dialog without touching the data, so r1 is still stored.
        regla.onNodeWithText("Cancelar").performClick()
        assertTrue(app.almacen.datos.value.rutas.any { it.id == "r1" })

        menu("Borrar ruta")
        // Confirming deletes r1 and all its visits, and the app returns to the Rutas tab,
        // selected.
        regla.onNodeWithText("Borrar").performClick()
        regla.esperarQue(5_000) { app.almacen.datos.value.rutas.none { it.id == "r1" } }

        regla.onNode(pestana("Rutas")).assertIsSelected()
        assertTrue(visitas.none { it.rutaId == "r1" })
    }

    @Test
    fun quitarUnaParadaSoloQuitaEsaParada() {
        abrirRuta()

        // The button is matched only inside Dental Sonrisa's row, so only v3 is removed; the route
        // stays and the counter drops to 1 de 2.
        regla.onNode(hasContentDescription("Quitar de la ruta") and deLaFila("Dental Sonrisa")).performClick()
        regla.esperarQue(5_000) { visitas.none { it.id == "v3" } }

        assertTrue(app.almacen.datos.value.rutas.any { it.id == "r1" })
        regla.onNodeWithText("1 de 2 visitados").assertIsDisplayed()
    }

    @Test
    fun anotarDesdeUnaFilaAbreLaHojaDeEsaParada() {
        abrirRuta()

        // Anotar on a row opens the sheet of that row's stop, Dental Sonrisa, and not of the next
        // stop v2 that "Anotar visita" uses.
        regla.onNode(hasText("Anotar") and deLaFila("Dental Sonrisa")).performClick()

        regla.onNodeWithText("Visita a Dental Sonrisa").assertIsDisplayed()
    }

    @Test
    fun tocarUnaParadaAbreSuNegocio() {
        abrirRuta()

        regla.onNode(hasText("Abarrotes Lupita")).performClick()

        // Tapping a stop leaves the route screen, so the route's counter is gone.
        regla.onNodeWithText("1 de 3 visitados").assertDoesNotExist()
    }
}
