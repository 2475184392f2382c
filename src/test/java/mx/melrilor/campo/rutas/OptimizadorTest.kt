package mx.melrilor.campo.rutas

import org.junit.Assert.assertEquals
import org.junit.Test

class OptimizadorTest {
    @Test
    fun ordenaPorCercaniaYQuitaLosCruces() {
        val origen = Punto(0.0, 0.0)
        // El vecino más cercano da a, b, c, d; el 2-opt cambia b por c y acorta el recorrido.
        val a = Punto(0.02, 0.0)
        val b = Punto(0.02, 0.01)
        val c = Punto(0.04, 0.0)
        val d = Punto(0.0, 0.03)

        val orden = ordenarPorCercania(listOf(d, b, c, a), origen) { it }

        assertEquals(listOf(a, c, b, d), orden)
        // Sin origen, la primera parada se queda al principio.
        assertEquals(d, ordenarPorCercania(listOf(d, b, c, a), null) { it }.first())
    }

    @Test
    fun elRecorridoSumaDesdeElOrigenSinRegresar() {
        val paradas = listOf(Punto(0.0, 0.01), Punto(0.0, 0.02))

        assertEquals(2_223.9, recorrido(paradas, Punto(0.0, 0.0)) { it }, 0.1)
        assertEquals(1_111.9, recorrido(paradas, null) { it }, 0.1)
    }
}
