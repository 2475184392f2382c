/*
 * Tests the app root in anonymous mode: tab navigation, the notice bar, and the intent a reminder
 * notification sends. sinCuenta switches the session to anonymous and waits for the UI before any
 * matching. The intent test loads the shared ponerTablero data so that business n1 exists.
 */
package mx.melrilor.campo.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.app
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** La raíz de la app: pestañas, avisos y el negocio que pide abrir una notificación. */
@RunWith(AndroidJUnit4::class)
class AppCampoTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use looks up the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Context>().app

    private fun sinCuenta() {
        app.sesion.usarSinCuenta()
        regla.waitForIdle()
    }

    @Test
    fun lasPestanasNavegan() {
        sinCuenta()
        // "Ver todas" belongs to the home screen, so its absence on each other tab shows the home
        // content was replaced.
        listOf("Rutas", "Negocios", "Mapa").forEach {
            regla.onNode(pestana(it)).performClick()
            regla.onNode(pestana(it)).assertIsSelected()
            regla.onNodeWithText("Ver todas").assertDoesNotExist()
        }

        regla.onNode(pestana("Inicio")).performClick()
        // The home screen's "Ver todas" link switches the selection to the routes tab.
        regla.onNodeWithText("Ver todas").performClick()
        regla.onNode(pestana("Rutas")).assertIsSelected()
    }

    @Test
    fun unAvisoDelModeloSaleEnLaBarraDeAvisos() {
        sinCuenta()
        // The indicator's description begins with "Sin cuenta ·" and goes on with more text, hence
        // the substring match. Tapping it is what makes the notice appear.
        regla.onNodeWithContentDescription("Sin cuenta ·", substring = true).performClick()

        regla.onNodeWithText("Sin cuenta · 0 cambios guardados", substring = true).assertIsDisplayed()
    }

    @Test
    fun elAvisoDeUnRecordatorioAbreSuNegocio() {
        ponerTablero(regla)
        // The "negocio" extra carries the id n1, which ponerTablero stored.
        val aviso = Intent(regla.activity, MainActivity::class.java).putExtra("negocio", "n1")

        // Delivered as a new intent to the running activity on the UI thread.
        regla.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(regla.activity, aviso) }
        regla.waitForIdle()

        regla.onNode(pestana("Inicio")).assertDoesNotExist()
        // abrirNegocio is null again after the business opened, so the request was consumed rather
        // than left pending.
        assertNull(app.abrirNegocio.value)
    }
}
