/*
 * ponerTablero writes a fixed dataset into the store and then switches to anonymous mode;
 * AppCampoTest uses it as well. InicioPantallaTest runs it before each test and checks the home
 * dashboard: today's route and its progress, visit states, product suggestions filtered by
 * territory, reminders, and navigation to a route or a business. enLaLista scrolls the scrollable
 * list to a text first, because items outside the visible area of a lazy list are not in the tree
 * yet.
 */
package mx.melrilor.campo.ui

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.app
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Recordatorio
import mx.melrilor.campo.datos.Ruta
import mx.melrilor.campo.datos.Visita
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Un territorio de prueba en el almacén: Morelia con una ruta de hoy, y un hotel en Palenque. */
internal fun ponerTablero(regla: AndroidComposeTestRule<*, *>) {
    val app = ApplicationProvider.getApplicationContext<Context>().app
    val ahora = Instant.now()
    // The data is written and awaited before the session changes, so the home screen composes with
    // it already in place. Route r1 is dated today and r0 in the past. Of r1's three visits, v1
    // and v2 have hechaEn and v3 is pending. rec1 is pending and rec2 already done.
    runBlocking {
        app.almacen.cambiar { d ->
            d.copy(
                negocios = listOf(
                    Negocio(id = "n1", nombre = "Consultorio Ruiz", lat = 19.70, lng = -101.19, estado = "interesado", productos = listOf("clinova"), territorioId = "morelia"),
                    Negocio(id = "n2", nombre = "Abarrotes Lupita", lat = 19.71, lng = -101.18, estado = "cliente", territorioId = "morelia"),
                    Negocio(id = "n3", nombre = "Papelería Norte", lat = 19.72, lng = -101.17, estado = "descartado", territorioId = "morelia"),
                    Negocio(id = "n4", nombre = "Hotel Selva", lat = 17.51, lng = -91.98, giro = "hotel", territorioId = "palenque"),
                ),
                rutas = listOf(Ruta("r1", "Ruta del centro", hoy().toString()), Ruta("r0", "Ruta de enero", "2020-01-15")),
                visitas = listOf(
                    Visita("v1", "n2", "r1", 1, "hecha", hechaEn = ahora.minusSeconds(3600).toString()),
                    Visita("v2", "n3", "r1", 2, "no_estaba", hechaEn = ahora.minusSeconds(1800).toString()),
                    Visita("v3", "n1", "r1", 3),
                ),
                recordatorios = listOf(
                    Recordatorio("rec1", "n1", "Llevar el catálogo", ahora.minusSeconds(600).toEpochMilli()),
                    Recordatorio("rec2", "n1", "Ya se llevó", ahora.minusSeconds(9000).toEpochMilli(), hecho = true),
                ),
            )
        }
    }
    // Switching to anonymous last lets the home screen appear with the data above.
    app.sesion.usarSinCuenta()
    regla.waitForIdle()
}

internal fun pestana(nombre: String) =
    hasText(nombre) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/** El tablero de inicio con datos puestos en el almacén. */
@RunWith(AndroidJUnit4::class)
class InicioPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Context>().app

    @Before
    fun poner() = ponerTablero(regla)

    // The lazy list is the node with a scroll-to-index action; performScrollToNode brings the item
    // into view.
    private fun enLaLista(texto: String) =
        regla.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(texto))

    @Test
    fun muestraRutasVisitasYProspectosDelTerritorio() {
        regla.onNodeWithText("Ruta del centro").assertIsDisplayed()
        // Two of r1's three visits have hechaEn, which gives 2/3.
        regla.onNodeWithText("2/3").assertIsDisplayed()
        // r0 is dated in the past, so only today's route appears.
        regla.onNodeWithText("Ruta de enero").assertDoesNotExist()

        enLaLista("Papelería Norte")
        regla.onNodeWithText("no_estaba").assertIsDisplayed()
        enLaLista("Abarrotes Lupita")
        regla.onNodeWithText("hecha").assertIsDisplayed()

        // n1 is interesado with product clinova, which produces this suggestion.
        enLaLista("Ofrécele CLINOVA")
        regla.onNodeWithText("Consultorio Ruiz").assertIsDisplayed()
        // Palenque queda fuera del territorio activo (Morelia).
        regla.onNodeWithText("Hotel Selva").assertDoesNotExist()
    }

    @Test
    fun elFiltroDeTerritorioAcotaLaLista() {
        // Choosing Palenque leaves only n4, whose giro hotel yields the web-pages suggestion. The
        // Morelia reminder for n1 disappears too.
        regla.onNodeWithText("Palenque, Chiapas").performClick()

        enLaLista("Hotel Selva")
        regla.onNodeWithText("Ofrécele Páginas Web").assertIsDisplayed()
        regla.onNodeWithText("Consultorio Ruiz").assertDoesNotExist()
        regla.onNodeWithText("Llevar el catálogo").assertDoesNotExist()

        enLaLista("Todos")
        regla.onNodeWithText("Todos").performClick()
        enLaLista("Consultorio Ruiz")
        enLaLista("Hotel Selva")
    }

    @Test
    fun unRecordatorioPendienteSeMarcaHecho() {
        enLaLista("Llevar el catálogo")
        regla.onNodeWithText("Ya se llevó").assertDoesNotExist()

        // rec2 is already done and hidden, so rec1's is the only "Hecho" button.
        regla.onNodeWithText("Hecho").performClick()

        // Se guarda fuera del hilo principal.
        regla.waitUntil(5_000) { regla.onAllNodesWithText("Llevar el catálogo").fetchSemanticsNodes().isEmpty() }
        // The store is checked too, so the change must be saved, not only hidden.
        assertEquals(true, app.almacen.datos.value.recordatorios.first { it.id == "rec1" }.hecho)
    }

    @Test
    fun tocarUnaRutaLaAbre() {
        regla.onNodeWithText("Ruta del centro").performClick()

        // The route screen counts the same visits as the home card: 2 of 3.
        regla.onNodeWithText("2 de 3 visitados").assertIsDisplayed()
        regla.onNode(pestana("Inicio")).assertDoesNotExist()
    }

    @Test
    fun tocarUnProspectoAbreElNegocio() {
        enLaLista("Consultorio Ruiz")
        regla.onNodeWithText("Consultorio Ruiz").performClick()

        regla.onNode(pestana("Inicio")).assertDoesNotExist()
        regla.onNodeWithText("Ver todas").assertDoesNotExist()
    }
}
