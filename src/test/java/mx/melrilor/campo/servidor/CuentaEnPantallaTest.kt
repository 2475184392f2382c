/*
 * Drives the app's Compose screens under Robolectric against the server that ConServidor starts,
 * covering login, logout, anonymous mode and a manual sync. Each test acts through the UI rule on
 * MainActivity and then polls the app's session, store or synchronizer with esperar, because work
 * started by a click finishes off the UI thread. Tabs are matched by label and Tab role together,
 * so a tab is not confused with other text that uses the same word.
 */
package mx.melrilor.campo.servidor

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entrar, salir y sincronizar desde las pantallas de la app, contra el servidor de campo. */
@RunWith(RobolectricTestRunner::class)
class CuentaEnPantallaTest : ConServidor() {

    /**
     * Launches MainActivity for every test and gives access to its semantics tree.
     */
    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Text alone could also match a title or button with the same word, so the Tab role is
     * required as well.
     */
    private fun pestana(nombre: String) =
        hasText(nombre) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * Passes only when all four tabs are shown, which is how these tests recognise the main
     * screen.
     */
    private fun alInicio() = listOf("Inicio", "Mapa", "Negocios", "Rutas").forEach { regla.onNode(pestana(it)).assertIsDisplayed() }

    /**
     * performTextReplacement clears each field first, so a second call leaves only the new values
     * instead of appending to the old ones.
     */
    private fun llenar(correo: String, clave: String) {
        regla.onNodeWithText("Correo").performTextReplacement(correo)
        regla.onNodeWithText("Contraseña").performTextReplacement(clave)
    }

    /** La sincronización que pide el modelo al abrir la sesión, ya terminada. */
    private fun esperarSincronizado() {
        // waitForIdle lets pending composition settle first. The condition needs both a recorded
        // sync time and an idle synchronizer, so a sync still running cannot overlap with what the
        // test does next.
        regla.waitForIdle()
        esperar { app.almacen.datos.value.sincronizado != null && !app.sincronizador.ocupado.value }
    }

    @Test
    fun conLaContrasenaCorrectaLlegaAlInicio() {
        llenar(CORREO, CLAVE)
        regla.onNodeWithText("Entrar").performClick()

        // The token appears asynchronously. Waiting for it first keeps the tab check from running
        // while the login screen is still shown.
        esperar { app.sesion.token.value != null }
        alInicio()
    }

    @Test
    fun conOtraContrasenaMuestraElMensajeDelServidor() {
        llenar(CORREO, "otra")
        regla.onNodeWithText("Entrar").performClick()

        // The server's message is polled for up to fifteen seconds because the request runs off
        // the main thread. The two checks that follow confirm a failed login leaves no tabs and no
        // token.
        regla.waitUntil(15_000) { regla.onAllNodes(hasText("Correo o contraseña incorrectos")).fetchSemanticsNodes().isNotEmpty() }
        regla.onNode(pestana("Inicio")).assertDoesNotExist()
        assertNull(app.sesion.token.value)
    }

    @Test
    fun sinCorreoOSinContrasenaNoSePuedeEntrar() {
        // An email of only spaces counts as empty, so the button stays disabled.
        llenar("   ", CLAVE)
        regla.onNodeWithText("Entrar").assertIsNotEnabled()
        // An empty password also disables the button, even with a valid email.
        llenar(CORREO, "")
        regla.onNodeWithText("Entrar").assertIsNotEnabled()
        // Una contraseña de puros espacios sí se deja mandar.
        regla.onNodeWithText("Contraseña").performTextInput("  ")
        regla.onNodeWithText("Entrar").assertIsEnabled()
    }

    @Test
    fun salirDesdeElMapaBorraElTokenYConservaElCorreo() {
        entrar()
        regla.onNode(pestana("Mapa")).performClick()
        // The logout entry is in the overflow menu. Its label begins with "Salir (" and continues
        // with more text, hence the substring match.
        regla.onNodeWithContentDescription("Más opciones").performClick()
        regla.onNodeWithText("Salir (", substring = true).performClick()
        regla.onNodeWithText("¿Salir de tu cuenta?").assertIsDisplayed()
        // The exact-text match picks the dialog's button, not the menu entry, whose label has
        // extra text.
        regla.onNodeWithText("Salir").performClick()

        esperar { app.sesion.token.value == null }
        // The email survives logout, and the last assertion checks that it is shown again on the
        // login screen.
        assertEquals(CORREO, app.sesion.ultimoCorreo)
        regla.onNodeWithText("Entra con tu correo y contraseña del Hub.").assertIsDisplayed()
        regla.onNodeWithText(CORREO).assertIsDisplayed()
    }

    @Test
    fun sinCuentaEntrarConMiCuentaLlevaALaEntrada() {
        // The anonymous option can sit below the visible area, so it is scrolled into view before
        // the click.
        regla.onNodeWithText("Usar sin cuenta por ahora").performScrollTo().performClick()
        regla.onNode(pestana("Mapa")).performClick()
        regla.onNodeWithContentDescription("Más opciones").performClick()
        // In anonymous mode the same menu offers this entry instead of logout, and choosing it
        // leaves the tabs.
        regla.onNodeWithText("Entrar con mi cuenta").performClick()

        regla.onNodeWithText("Entra con tu correo y contraseña del Hub.").assertIsDisplayed()
        regla.onNode(pestana("Inicio")).assertDoesNotExist()
    }

    @Test
    fun tocarElIndicadorTraeLoNuevoDelServidor() {
        // Set before entrar, so the sync that login starts runs under this setting.
        red(true)
        entrar()
        // The first sync must finish before the server gains the new business; otherwise that sync
        // could already bring it in, and the absence check below would prove nothing.
        esperarSincronizado()
        // Otro teléfono del equipo dio de alta un negocio.
        runBlocking { app.api.guardarNegocio(negocio("Abarrotes Don Pepe").aEntrada()) }
        regla.onNode(pestana("Negocios")).performClick()
        regla.onNodeWithText("Abarrotes Don Pepe").assertDoesNotExist()

        // Tapping the indicator starts a sync. The store is then polled until the business
        // arrives, and only after that is the screen checked.
        regla.onNodeWithContentDescription("Todo al día").performClick()

        esperar { app.almacen.datos.value.negocios.any { it.nombre == "Abarrotes Don Pepe" } }
        regla.onNodeWithText("Abarrotes Don Pepe").assertIsDisplayed()
    }
}
