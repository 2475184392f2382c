/*
 * Tests the technical sheet screen from start to end through a Compose rule on MainActivity, using
 * the helpers of the negocio test package. The first test seeds the repository and signs in
 * against the server started by conServidor. It then asks for the sheet, waits for the saved copy,
 * checks the share chooser, and checks that Regenerar replaces the stored timestamp. The second
 * test preloads a saved sheet with no account and checks that Regenerar only shows a login notice.
 * The servidor field is set only by the first test, so @After stops a server only when one was
 * started.
 */
package mx.melrilor.campo.ui.ficha

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Instant
import java.time.temporal.ChronoUnit
import mx.melrilor.campo.MainActivity
import mx.melrilor.campo.datos.FichaGuardada
import mx.melrilor.campo.datos.FichaTecnica
import mx.melrilor.campo.servidor.Servidor
import mx.melrilor.campo.servidor.conServidor
import mx.melrilor.campo.ui.hace
import mx.melrilor.campo.ui.negocio.app
import mx.melrilor.campo.ui.negocio.datos
import mx.melrilor.campo.ui.negocio.entrar
import mx.melrilor.campo.ui.negocio.entrarConCuenta
import mx.melrilor.campo.ui.negocio.esperar
import mx.melrilor.campo.ui.negocio.esperarQue
import mx.melrilor.campo.ui.negocio.fachada
import mx.melrilor.campo.ui.negocio.negocio
import mx.melrilor.campo.ui.negocio.siguienteIntent
import mx.melrilor.campo.ui.negocio.tocar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** La ficha técnica: pedirla al servidor con lo que hay del negocio, guardarla, verla, rehacerla y compartirla. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FichaTecnicaHojaTest {

    @get:Rule
    val regla = createAndroidComposeRule<MainActivity>()

    /**
     * Nullable so that parar can skip tests that never start a server.
     */
    private var servidor: Servidor? = null

    @After
    fun parar() {
        servidor?.parar()
    }

    @Test
    fun pideLaFichaConApuntesVisitasYFotoLaGuardaYLaComparte() = with(regla) {
        servidor = conServidor()
        entrarConCuenta {
            val repo = app.repositorio
            repo.guardarNegocio(negocio())
            repo.agregarFoto("n1", fachada("FARMACIA LUPITA"), "fachada")
            // The test seeds 22 notes and 12 visits, and the summary asserted below names 20 and
            // 10, so these counts and the expected line must change together.
            repeat(22) { repo.agregarApunte("n1", "Apunte $it", null) }
            repeat(12) { repo.registrarVisita("n1", null, "hecha", "Visita $it", null, null, false, null) }
        }
        tocar("Ficha técnica")
        tocar("Hacer la ficha técnica")
        // The 30 s limit covers the round trip to the server that writes the sheet.
        esperar("Farmacia Lupita, Farmacia: 20 apuntes y 10 visitas.", ms = 30_000)
        esperar("Hay foto del negocio", substring = true)
        // getValue throws when the key is missing, so the test first waits until the sheet for n1
        // is stored.
        esperarQue { datos.fichas["n1"] != null }
        val guardada = datos.fichas.getValue("n1")
        // The expected label is built with the same hace helper from the stored timestamp, so the
        // relative-time wording matches.
        esperar("Hecha con IA ${hace(guardada.hecha).orEmpty()}")

        tocar("Compartir")
        val compartir = siguienteIntent()!!
        assertEquals(Intent.ACTION_CHOOSER, compartir.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, so the shared text is read from
        // that inner intent.
        val texto = compartir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto.startsWith("Ficha técnica: Farmacia Lupita"))
        assertTrue(texto.contains("20 apuntes y 10 visitas"))

        tocar("Regenerar")
        // Regeneration is detected only by the stored timestamp changing from the first saved
        // value.
        esperarQue(30_000) { datos.fichas.getValue("n1").hecha != guardada.hecha }
        esperar("Farmacia Lupita, Farmacia: 20 apuntes y 10 visitas.")
    }

    @Test
    fun laFichaGuardadaSeVeYSinCuentaNoSeRehace() = with(regla) {
        // An ISO-8601 instant three days in the past, so the label shows an elapsed time.
        val hecha = Instant.now().minus(3, ChronoUnit.DAYS).toString()
        val ficha = FichaTecnica(producto = "clinova", encaje = "medio", resumen = "Farmacia de barrio", siguientePaso = "Volver el lunes")
        // entrar sets the business list, and the cambio lambda adds the saved sheet keyed by the
        // business id n1.
        entrar(negocio()) { it.copy(fichas = mapOf("n1" to FichaGuardada(ficha, hecha))) }
        esperar("Le puede servir · Volver el lunes", substring = true)
        tocar("Ficha técnica")
        esperar("Hecha con IA ${hace(hecha).orEmpty()}")
        esperar("Farmacia de barrio")
        tocar("Regenerar")
        esperar("La ficha con IA necesita que entres con tu cuenta del Hub.")
        // The unchanged timestamp shows that, without an account, nothing was regenerated or
        // stored.
        assertEquals(hecha, datos.fichas.getValue("n1").hecha)
    }
}
