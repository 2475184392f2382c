/*
 * Tests the sales pitch sheet for one business. With a logged-in account the server generates the
 * pitch, which is then spoken with TextToSpeech, copied to the clipboard and sent through
 * WhatsApp. Without an account, or once the server stops, the sheet falls back to the base script
 * with a notice and stores nothing. The servidor field holds the running server so that @After can
 * stop it even when a test fails partway.
 */
package mx.melrilor.campo.ui.discurso

import android.content.ClipboardManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.servidor.Servidor
import mx.melrilor.campo.servidor.conServidor
import mx.melrilor.campo.ui.comoTexto
import mx.melrilor.campo.ui.negocio.app
import mx.melrilor.campo.ui.negocio.campo
import mx.melrilor.campo.ui.negocio.entrar
import mx.melrilor.campo.ui.negocio.entrarConCuenta
import mx.melrilor.campo.ui.negocio.escribir
import mx.melrilor.campo.ui.negocio.esperar
import mx.melrilor.campo.ui.negocio.negocio
import mx.melrilor.campo.ui.negocio.siguienteIntent
import mx.melrilor.campo.ui.negocio.tocar
import mx.melrilor.campo.ui.negocio.tocarUltimo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** El discurso de venta: con la IA del servidor, o el guion base sin cuenta o si el servidor falla. */
@RunWith(AndroidJUnit4::class)
class DiscursoHojaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Null in tests without a server and after a test has already stopped it.
     */
    private var servidor: Servidor? = null

    @After
    fun parar() {
        // The safe call covers tests where servidor is null.
        servidor?.parar()
    }

    @Test
    fun preparaElDiscursoConLaIaLoLeeYLoManda() = with(regla) {
        servidor = conServidor()
        entrarConCuenta { app.repositorio.guardarNegocio(negocio()) }
        tocar("Discurso")
        esperar("Discurso para Farmacia Lupita")
        tocarUltimo("Sistemas Admin")
        tocar("El dueño")
        tocar("Libreta")
        tocar("Corte de caja diario sin Excel")
        escribir("¿Algo más que sepas de este negocio? (opcional)", "Abren desde las 8")
        tocar("Preparar discurso")

        esperar("Buen día, ¿hablo con El dueño? Vengo a Farmacia Lupita, que se dedica a farmacia. ¿Me regala un minuto?")
        esperar("Hoy usan Libreta: ¿qué es lo que más les falta?")
        esperar("«Ya usamos Libreta»")
        esperar("Le interesa Corte de caja diario sin Excel: Sistemas Admin lo resuelve en Farmacia Lupita.")
        esperar("Abren desde las 8")
        // The pitch is kept by business id n1. The product chosen on screen is stored as
        // admin_sys.
        val d = campo().discursos["n1"]!!
        assertEquals("admin_sys", d.producto)

        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // es-MX is registered as available and the shadow engine's init callback is fired by hand,
        // so Escuchar finds a ready engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-MX"))
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        tocar("Escuchar")
        // The spoken text must equal the stored pitch rendered by comoTexto.
        assertEquals(d.comoTexto(), shadowOf(tts).lastSpokenText)
        tocar("Copiar")
        val copia = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(d.comoTexto(), copia)
        tocarUltimo("WhatsApp")
        val wa = siguienteIntent()!!
        // The WhatsApp message travels in the text query parameter and must equal d.whatsapp; the
        // prefix check covers the destination number.
        assertEquals(d.whatsapp, wa.data!!.getQueryParameter("text"))
        assertTrue(wa.data.toString().startsWith("https://wa.me/524431234567"))
    }

    @Test
    fun sinCuentaDaElGuionBaseConAviso() = with(regla) {
        entrar(negocio())
        tocar("Discurso")
        tocar("Preparar discurso")
        esperar("Guion base: la IA necesita que entres con tu cuenta.")
        esperar("EN LA PUERTA")
        // The base script is only shown, not stored, so discursos stays empty.
        assertTrue(campo().discursos.isEmpty())
    }

    @Test
    fun siElServidorFallaDaElGuionBaseConAviso() = with(regla) {
        servidor = conServidor()
        entrarConCuenta { app.repositorio.guardarNegocio(negocio()) }
        // Stopped after login, so the login succeeds but the pitch request fails. Setting the
        // field to null keeps @After from stopping it a second time.
        servidor!!.parar()
        servidor = null
        tocar("Discurso")
        tocar("Preparar discurso")
        esperar("Guion base:", substring = true)
        esperar("PARA CERRAR")
        assertTrue(campo().discursos.isEmpty())
    }
}
