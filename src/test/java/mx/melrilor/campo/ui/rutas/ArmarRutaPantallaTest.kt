/*
 * Covers the route-building screen reached from the list cart with Abarrotes and Dental in it. It
 * checks that the route name follows the chosen date, that stops are ordered by distance, and what
 * moving and removing stops does. It also checks saving against the store in app.almacen,
 * including the order of the visits created. Data seeding, the location fix and the cart buttons
 * come from the shared helpers of the negocios tests.
 */
package mx.melrilor.campo.ui.rutas

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDate
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.app
import mx.melrilor.campo.ui.fechaLarga
import mx.melrilor.campo.ui.hoy
import mx.melrilor.campo.ui.negocio.esperarQue
import mx.melrilor.campo.ui.negocios.abrirCon
import mx.melrilor.campo.ui.negocios.alturaDe
import mx.melrilor.campo.ui.negocios.botonRutaDe
import mx.melrilor.campo.ui.negocios.estoyEn
import mx.melrilor.campo.ui.negocios.tresNegocios
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Armar una ruta con el carrito: nombre, fecha, orden, paradas y guardar. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ArmarRutaPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read takes the application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>().app

    /** Abarrotes y Dental al carrito desde la lista, y a armar. */
    private fun armarConDos() {
        abrirCon(regla, "Negocios", ::tresNegocios)
        regla.botonRutaDe("Abarrotes Lupita").performClick()
        regla.botonRutaDe("Dental Sonrisa").performClick()
        // The button's text is merged into the button itself, so the search uses the unmerged
        // tree.
        regla.onNodeWithText("Armar ruta · 2", useUnmergedTree = true).performClick()
        regla.waitForIdle()
    }

    private fun elegirFecha(desde: LocalDate, fecha: LocalDate) {
        // The date field is found by its long-form label for the day currently chosen, so the
        // caller passes that day as desde.
        regla.onNode(hasText(fechaLarga(desde.toString()), ignoreCase = true)).performClick()
        // Switches the picker from the calendar to typing the date.
        regla.onNodeWithContentDescription("text input mode", substring = true, ignoreCase = true).performClick()
        regla.onNode(hasSetTextAction() and hasText("Date", substring = true))
            .performTextReplacement("%02d%02d%d".format(fecha.monthValue, fecha.dayOfMonth, fecha.year))
        regla.onNodeWithText("Listo").performClick()
    }

    @Test
    fun elNombreSigueLaFechaHastaQueSeEdita() {
        armarConDos()
        // The default name is the one nombrePara builds for today.
        regla.onNodeWithText(nombrePara(hoy())).assertIsDisplayed()

        elegirFecha(hoy(), LocalDate.of(2030, 1, 15))
        // While the name is untouched, changing the date renames the route.
        regla.onNodeWithText("Ruta del 15 de enero").assertIsDisplayed()

        regla.onNodeWithText("Ruta del 15 de enero").performTextReplacement("Mi ruta")
        elegirFecha(LocalDate.of(2030, 1, 15), LocalDate.of(2030, 2, 20))
        // Once the name is typed by hand it survives a later date change, while the date field
        // itself still updates.
        regla.onNodeWithText("Mi ruta").assertIsDisplayed()
        regla.onNode(hasText(fechaLarga("2030-02-20"), ignoreCase = true)).assertIsDisplayed()
    }

    @Test
    fun ordenaLasParadasPorCercaniaConSusDistancias() {
        estoyEn(19.751, -101.151)
        armarConDos()

        // With the fix next to Dental, it comes first even though it was added second.
        assertTrue(regla.alturaDe("Dental Sonrisa") < regla.alturaDe("Abarrotes Lupita"))
        regla.onNodeWithText("en línea recta desde donde estás", substring = true).assertIsDisplayed()
        // The straight-line gap is about 111 m in latitude and 105 m in longitude, around 153 m,
        // which the label shows as 150 m.
        regla.onNodeWithText("dental · a 150 m").assertIsDisplayed()
    }

    @Test
    fun moverYQuitarUnaParadaTambienLaSacaDelCarrito() {
        armarConDos()
        // Without a fix the stops keep the order they were added to the cart.
        assertTrue(regla.alturaDe("Abarrotes Lupita") < regla.alturaDe("Dental Sonrisa"))

        // Bajar on the first row swaps it with the second.
        regla.onAllNodesWithContentDescription("Bajar")[0].performClick()
        assertTrue(regla.alturaDe("Dental Sonrisa") < regla.alturaDe("Abarrotes Lupita"))

        // After the swap, the first Quitar removes Dental.
        regla.onAllNodesWithContentDescription("Quitar")[0].performClick()
        regla.onNodeWithText("Dental Sonrisa").assertDoesNotExist()
        regla.onNodeWithText("Guardar ruta · 1 paradas").assertIsDisplayed()

        regla.onNodeWithContentDescription("Regresar").performClick()
        // Back on the list only Abarrotes is still in the cart, so removing the stop also took
        // Dental out of the cart.
        regla.onNodeWithText("3 negocios · 1 para la ruta").assertIsDisplayed()
    }

    @Test
    fun guardarCreaLaRutaConSusParadasVaciaElCarritoYLaAbre() {
        armarConDos()

        regla.onNodeWithText("Guardar ruta · 2 paradas").performClick()
        // The save is awaited through the store rather than the screen.
        regla.esperarQue(5_000) { app.almacen.datos.value.rutas.isNotEmpty() }

        val datos = app.almacen.datos.value
        val ruta = datos.rutas.single()
        assertEquals(nombrePara(hoy()), ruta.nombre)
        // Each stop becomes a visit tied to the route, numbered from 1 in cart order: a first,
        // then c.
        assertEquals(listOf("a" to 1, "c" to 2), datos.visitas.filter { it.rutaId == ruta.id }.sortedBy { it.orden }.map { it.negocioId to it.orden })
        // The saved route opens with nothing visited yet.
        regla.onNodeWithText("0 de 2 visitados").assertIsDisplayed()

        regla.onNodeWithContentDescription("Regresar").performClick()
        // The cart was emptied, so the list count has no route suffix.
        regla.onNodeWithText("3 negocios").assertIsDisplayed()
    }
}
