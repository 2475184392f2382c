package mx.melrilor.campo.datos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Lo que se saca del texto de una fachada o de un giro. */
class LecturaTest {
    @Test
    fun unNumeroDeSieteDigitosTomaLaLadaSinComerseElSiguiente() {
        // La «l» final se lee como 1.
        val leidos = telefonosEnTexto("Tel. 312 4567 443 765 432l", lada = "443")

        assertEquals(
            listOf(TelefonoLeido("4433124567", conLada = true), TelefonoLeido("4437654321")),
            leidos,
        )
    }

    @Test
    fun elTipoSaleDelPrimerPatronQueCoincide() {
        assertEquals(TipoNegocio.DENTAL, TipoNegocio.en("Clínica Dental"))
        assertEquals(TipoNegocio.MATERIALES, TipoNegocio.en("Venta de cemento y varilla"))
        assertNull(TipoNegocio.en("Despacho contable"))
    }
}
