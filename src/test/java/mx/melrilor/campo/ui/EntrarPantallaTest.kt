/*
 * Tests the login screen of a freshly launched MainActivity: what shows before any session, the
 * anonymous option, the password visibility toggle and the server url dialog. Assertions read the
 * "sesion" shared preferences directly to confirm what each action stored under "sin_cuenta" and
 * "api_url". campoUrl finds the editable field inside the dialog, so it is not confused with the
 * login fields.
 */
package mx.melrilor.campo.ui

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import mx.melrilor.campo.BuildConfig
import mx.melrilor.campo.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** La entrada: sin cuenta, contraseña y servidor de la API. */
@RunWith(AndroidJUnit4::class)
class EntrarPantallaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Read through a getter, so every assertion sees the current stored values.
     */
    private val prefs
        get() = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("sesion", Context.MODE_PRIVATE)

    private fun pestana(nombre: String) =
        hasText(nombre) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * The login fields also accept text; requiring a dialog ancestor leaves only the url field.
     */
    private val campoUrl = hasSetTextAction() and hasAnyAncestor(isDialog())

    @Test
    fun sinCuentaAbreEnLaEntrada() {
        regla.onNodeWithText("Entra con tu correo y contraseña del Hub.").assertIsDisplayed()
        regla.onNodeWithText("Entrar").assertIsDisplayed()
        regla.onNode(pestana("Inicio")).assertDoesNotExist()
    }

    @Test
    fun usarSinCuentaLlevaAlInicioConSusPestanas() {
        regla.onNodeWithText("Usar sin cuenta por ahora").performScrollTo().performClick()

        listOf("Inicio", "Mapa", "Negocios", "Rutas").forEach { regla.onNode(pestana(it)).assertIsDisplayed() }
        regla.onNodeWithText("Ver todas").assertIsDisplayed()
        assertEquals(true, prefs.getBoolean("sin_cuenta", false))
    }

    @Test
    fun elOjoMuestraYOcultaLaContrasena() {
        // Both login fields accept text, and only the password field defines the Password key.
        val contrasena = hasSetTextAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)
        // Matches only when the field exposes the plain typed text; while hidden the text is
        // masked, so the negated form passes.
        val legible = SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("secreta"))
        regla.onNode(contrasena).performTextInput("secreta")
        regla.onNode(contrasena).assert(!legible)

        regla.onNodeWithContentDescription("Ver contraseña").performClick()
        regla.onNode(contrasena).assert(legible)

        regla.onNodeWithContentDescription("Ocultar contraseña").performClick()
        regla.onNode(contrasena).assert(!legible)
    }

    @Test
    fun cambiarYRestablecerElServidor() {
        // The screen shows BuildConfig.API_URL as long as nothing is stored under "api_url"; it
        // may need scrolling to be visible.
        regla.onNodeWithText(BuildConfig.API_URL).performScrollTo().assertIsDisplayed()
        regla.onNodeWithText("Configurar servidor").performClick()
        regla.onNode(campoUrl).assertTextContains(BuildConfig.API_URL)
        // En la dirección de fábrica no hay nada que restablecer.
        regla.onNodeWithText("Restablecer").assertDoesNotExist()

        // Surrounding spaces and a trailing slash are typed on purpose; the stored value shows
        // both were removed.
        regla.onNode(campoUrl).performTextReplacement(" http://campo.local:8787/ ")
        regla.onNodeWithText("Guardar").performClick()

        assertEquals("http://campo.local:8787", prefs.getString("api_url", null))
        regla.onNodeWithText("http://campo.local:8787").assertIsDisplayed()

        regla.onNodeWithText("Configurar servidor").performClick()
        regla.onNodeWithText("Restablecer").performClick()

        // Restablecer deletes the key instead of storing the default, so the screen falls back to
        // BuildConfig.API_URL.
        assertNull(prefs.getString("api_url", null))
        regla.onNodeWithText(BuildConfig.API_URL).assertIsDisplayed()
    }

    @Test
    fun unaDireccionSinHttpNoSeGuarda() {
        regla.onNodeWithText("Configurar servidor").performScrollTo().performClick()
        // Without a scheme the dialog shows the error, disables Guardar, and nothing is written.
        regla.onNode(campoUrl).performTextReplacement("campo.local:8787")

        regla.onNodeWithText("La dirección debe empezar con http:// o https://").assertIsDisplayed()
        regla.onNodeWithText("Guardar").assertIsNotEnabled()
        assertNull(prefs.getString("api_url", null))
    }
}
