/*
 * Exercises CampoViewModel.importar, which asks the server for DENUE businesses inside a map
 * rectangle and reports the outcome as text on the model's avisos channel. The aviso helper reads
 * those notices. The tests check the counts, the arrival of the imported record through the
 * following sync, and the refusals without an account or network.
 */
package mx.melrilor.campo.servidor

import mx.melrilor.campo.datos.Rectangulo
import mx.melrilor.campo.ui.CampoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Traer negocios del DENUE dentro de un rectángulo del mapa. */
@RunWith(RobolectricTestRunner::class)
class DenueTest : ConServidor() {

    /**
     * A small box of 0.02 degrees on each side. The first import is expected to find exactly one
     * new business in it.
     */
    private val centroDeMorelia = Rectangulo(sur = 19.69, oeste = -101.20, norte = 19.71, este = -101.18)

    /**
     * tryReceive never suspends, so the channel is polled with esperar. The loop only ends once a
     * non-null text is stored, which makes the !! below hold.
     */
    private fun aviso(model: CampoViewModel): String {
        var texto: String? = null
        esperar { texto = model.avisos.tryReceive().getOrNull(); texto != null }
        return texto!!
    }

    @Test
    fun avisaLaCuentaYLosNuevosLleganConLaSiguienteSincronizacion() {
        entrar()
        red(true)
        val model = CampoViewModel(app)
        // Waits out the sync that login starts, so its result cannot be mixed into the import's.
        esperar { app.almacen.datos.value.sincronizado != null && !app.sincronizador.ocupado.value }

        model.importar("consultorio dental", centroDeMorelia)
        assertEquals("1 negocios nuevos del DENUE", aviso(model))
        // Arrival with origen "denue" shows the import reaches the store through sync, not
        // directly.
        esperar { app.almacen.datos.value.negocios.any { it.nombre == "Consultorio Dental Sonríe" && it.origen == "denue" } }

        // Repeating the same query finds nothing new, because the business from the first import
        // is already known.
        model.importar("consultorio dental", centroDeMorelia)
        assertEquals("Ya tenías los 1 que tiene el DENUE", aviso(model))
    }

    @Test
    fun sinCuentaNoSeImporta() {
        red(true)
        val model = CampoViewModel(app)
        model.importar("farmacia", centroDeMorelia)
        assertTrue(aviso(model).startsWith("Traer del DENUE necesita tu cuenta"))
    }

    @Test
    fun sinRedNoSeImporta() {
        entrar()
        red(false)
        val model = CampoViewModel(app)
        model.importar("farmacia", centroDeMorelia)
        assertTrue(aviso(model).startsWith("Traer del DENUE necesita internet"))
    }
}
