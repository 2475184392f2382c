/*
 * Checks that Almacen persists to campo.json in the app's files directory. A change made through
 * one instance is read back by a new one. An unparsable file is renamed aside, and the store
 * starts from an empty Datos.
 */
package mx.melrilor.campo.datos

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.CampoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlmacenTest {
    private val app = ApplicationProvider.getApplicationContext<CampoApp>()

    @Test
    fun unCambioSigueAhiAlAbrirOtroAlmacen() = runBlocking {
        val n = Negocio(id = "n1", nombre = "Tacos Lupita", lat = 19.70, lng = -101.19)
        Almacen(app).cambiar { it.copy(negocios = listOf(n), cola = listOf(GuardarNegocio("o1", n.aEntrada()))) }

        // A second instance is used so the value has to come from disk, not from the first
        // instance's memory.
        val leido = Almacen(app).datos.value
        assertEquals(listOf(n), leido.negocios)
        assertEquals(listOf<Operacion>(GuardarNegocio("o1", n.aEntrada())), leido.cola)
    }

    @Test
    fun unArchivoDanadoSeApartaYSeEmpiezaVacio() {
        // Truncated JSON that cannot be parsed.
        File(app.filesDir, "campo.json").writeText("{\"negocios\": [")

        val almacen = Almacen(app)

        assertEquals(Datos(), almacen.datos.value)
        assertFalse(File(app.filesDir, "campo.json").exists())
        // The set-aside copy keeps the broken text unchanged under a name starting with
        // campo-danado-.
        val apartado = app.filesDir.listFiles()!!.single { it.name.startsWith("campo-danado-") }
        assertEquals("{\"negocios\": [", apartado.readText())
    }
}
