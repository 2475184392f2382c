/*
 * Checks the business list against the three fixture businesses. It covers text and phone-digit
 * search, the status, WhatsApp and type filters, and ordering with and without a location fix. It
 * also covers opening a business and the route cart. Each test seeds the fixture with abrirCon on
 * the Negocios tab. The fixed screen size keeps row heights comparable for the order checks.
 */
package mx.melrilor.campo.ui.negocios

import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import mx.melrilor.campo.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** La lista de negocios: búsqueda, filtros, orden por cercanía y el carrito de la ruta. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class NegociosPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Seeds tresNegocios into the store and opens the Negocios tab.
     */
    private fun abrir() = abrirCon(regla, "Negocios", ::tresNegocios)

    /**
     * The chips sit in a scrollable row, so each one is scrolled into view before the tap.
     */
    private fun chip(texto: String) = regla.onNodeWithText(texto).performScrollTo().performClick()

    @Test
    fun buscaPorTextoYPorDigitosDelTelefono() {
        abrir()
        // The search box is the only node that accepts set-text.
        val campo = regla.onNode(hasSetTextAction())

        campo.performTextInput("LUPITA")
        // Upper-case LUPITA still finds Abarrotes Lupita, so the match ignores case.
        regla.onNodeWithText("1 negocio").assertIsDisplayed()
        regla.onNodeWithText("Abarrotes Lupita").assertIsDisplayed()

        // "45 67" solo cuenta por sus dígitos: el consultorio (443 123 4567).
        campo.performTextReplacement("45 67")
        regla.onNodeWithText("Consultorio Ruiz").assertIsDisplayed()
        regla.onNodeWithText("Abarrotes Lupita").assertDoesNotExist()

        regla.onNodeWithContentDescription("Borrar búsqueda").performClick()
        // Clearing the search brings the count back to all three.
        regla.onNodeWithText("3 negocios").assertIsDisplayed()
    }

    @Test
    fun losFiltrosDeEstadoWhatsappYTipoAcotanLaLista() {
        abrir()
        regla.onNodeWithText("Todos · 3").assertIsDisplayed()

        chip("Cliente · 1")
        regla.onNodeWithText("Abarrotes Lupita").assertIsDisplayed()
        regla.onNodeWithText("1 negocio").assertIsDisplayed()
        // Tapping a chip again turns it off, so each filter is checked on its own.
        chip("Cliente · 1")

        // El fijo de Morelia no cuenta; el celular del consultorio sí.
        chip("WhatsApp")
        regla.onNodeWithText("Consultorio Ruiz").assertIsDisplayed()
        regla.onNodeWithText("Abarrotes Lupita").assertDoesNotExist()
        chip("WhatsApp")

        chip("🦷 Dental")
        regla.onNodeWithText("Dental Sonrisa").assertIsDisplayed()
        // The tooth chip keeps only the dental giro.
        regla.onNodeWithText("1 negocio").assertIsDisplayed()
    }

    @Test
    fun sinUbicacionOrdenaPorNombre() {
        abrir()
        // Without a fix the rows go by name, so Abarrotes comes before Dental.
        assertTrue(regla.alturaDe("Abarrotes Lupita") < regla.alturaDe("Dental Sonrisa"))
    }

    @Test
    fun conUbicacionLosMasCercanosVanPrimero() {
        // From here the dental office is about 150 m away, Abarrotes about 5.5 km and the
        // consultorio about 7 km, which gives the order asserted below.
        estoyEn(19.751, -101.151)
        abrir()

        regla.onNodeWithText("3 negocios · los más cercanos primero").assertIsDisplayed()
        assertTrue(regla.alturaDe("Dental Sonrisa") < regla.alturaDe("Abarrotes Lupita"))
        assertTrue(regla.alturaDe("Abarrotes Lupita") < regla.alturaDe("Consultorio Ruiz"))
    }

    @Test
    fun tocarUnNegocioLoAbre() {
        abrir()
        regla.onNodeWithText("Consultorio Ruiz").performClick()

        // Opening a business leaves the tab screen, so the Negocios tab is no longer there.
        regla.onNode(pestana("Negocios")).assertDoesNotExist()
    }

    @Test
    fun elCarritoEntraYSaleYArmaLaRuta() {
        abrir()
        regla.botonRutaDe("Abarrotes Lupita").performClick()
        // The count line adds how many businesses are in the route.
        regla.onNodeWithText("3 negocios · 1 para la ruta").assertIsDisplayed()

        regla.botonRutaDe("Abarrotes Lupita").assertContentDescriptionEquals("Quitar de la ruta").performClick()
        regla.onNodeWithText("3 negocios").assertIsDisplayed()
        // With the cart empty the Armar ruta button disappears. useUnmergedTree is needed because
        // its text is merged into the button.
        regla.onNodeWithText("Armar ruta · 1", useUnmergedTree = true).assertDoesNotExist()

        regla.botonRutaDe("Consultorio Ruiz").performClick()
        regla.onNodeWithText("Armar ruta · 1", useUnmergedTree = true).performClick()

        // The build screen shows the single stop in its save button.
        regla.onNodeWithText("Guardar ruta · 1 paradas").assertIsDisplayed()
    }
}
