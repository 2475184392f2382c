/*
 * Exercises Repositorio on top of a real Almacen and checks two things after each call: the local
 * Datos it writes, and the operations it appends to the cola for later upload. The constructor
 * lambda counts change notices. Every assertion reads the store's current value through the datos
 * getter.
 */
package mx.melrilor.campo.datos

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.CampoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositorioTest {
    private val almacen = Almacen(ApplicationProvider.getApplicationContext<CampoApp>())
    private var avisos = 0
    /**
     * The lambda runs once per change, so three saves give three notices.
     */
    private val repo = Repositorio(almacen) { avisos++ }
    private val datos get() = almacen.datos.value

    private fun negocio(id: String, estado: String = "por_visitar") =
        Negocio(id = id, nombre = "Negocio $id", lat = 19.70, lng = -101.19, estado = estado)

    @Test
    fun guardarDeNuevoUnNegocioReemplazaSuGuardadoEnLaCola() = runBlocking {
        repo.guardarNegocio(negocio("a"))
        repo.guardarNegocio(negocio("b"))
        // Saving "a" again moves it after "b" in negocios. In the cola, its earlier GuardarNegocio
        // is replaced in place, so the cola still holds two entries.
        repo.guardarNegocio(negocio("a").copy(nombre = "Tacos Lupita"))

        assertEquals(listOf("b", "a"), datos.negocios.map { it.id })
        assertEquals(
            listOf("Tacos Lupita", "Negocio b"),
            datos.cola.map { (it as GuardarNegocio).negocio.nombre },
        )
        assertEquals(3, avisos)
    }

    @Test
    fun borrarUnNegocioSeLlevaLoSuyoYEncolaSuBorrado() = runBlocking {
        repo.guardarNegocio(negocio("a"))
        repo.guardarNegocio(negocio("b"))
        repo.crearRuta("Lunes", "2025-01-06", listOf("a", "b"))
        repo.registrarVisita("a", null, "hecha", "", null, null, false, null)
        repo.guardarRecordatorio(Recordatorio("r1", "a", "Llamar", 1L))
        repo.guardarRecordatorio(Recordatorio("r2", "b", "Volver", 2L))
        repo.guardarFicha("a", FichaTecnica(resumen = "Consultorio chico"))

        // Deleting "a" removes its route stop, its visit, its reminder r1 and its ficha, together
        // with their queued operations, including a's own GuardarNegocio. The shared CrearRuta is
        // kept, and BorrarNegocio is appended last.
        repo.borrarNegocio("a")

        assertEquals(listOf("b"), datos.negocios.map { it.id })
        assertEquals(listOf("b"), datos.visitas.map { it.negocioId })
        assertEquals(listOf("r2"), datos.recordatorios.map { it.id })
        assertTrue(datos.fichas.isEmpty())
        // La ruta se queda en la cola; lo demás de «a» sale y su borrado va al final.
        assertEquals(
            listOf(GuardarNegocio::class, CrearRuta::class, GuardarRecordatorio::class, BorrarNegocio::class),
            datos.cola.map { it::class },
        )
        assertEquals("a", (datos.cola.last() as BorrarNegocio).negocioId)
    }

    @Test
    fun unaVisitaDejaElEstadoDelNegocioYMandaAlHubAntes() = runBlocking {
        repo.guardarNegocio(negocio("a"))
        repo.guardarNegocio(negocio("b", "visitado"))
        repo.guardarNegocio(negocio("c", "interesado"))

        // Worked case: "a" goes from por_visitar to visitado and gains product clinova. "b" goes
        // from visitado to interesado, with the hub flag and product gymcore. For "c", the
        // explicit "cliente" wins over its previous state.
        repo.registrarVisita("a", "v1", "hecha", "Le gustó", "clinova", null, false, Ubicacion(19.7, -101.2, 6.0))
        repo.registrarVisita("b", "v2", "no_estaba", "", "gymcore", null, true, null)
        repo.registrarVisita("c", "v3", "hecha", "", null, "cliente", true, null)

        val n = datos.negocios.associateBy { it.id }
        assertEquals("visitado" to listOf("clinova"), n.getValue("a").let { it.estado to it.productos })
        assertEquals("interesado" to listOf("gymcore"), n.getValue("b").let { it.estado to it.productos })
        assertEquals("cliente", n.getValue("c").estado)
        val v1 = datos.visitas.single { it.id == "v1" }
        assertEquals(6.0, v1.precision)
        assertNotNull(v1.hechaEn)
        // «c» va al hub sin producto: no se encola el aviso.
        assertEquals(
            listOf(GuardarVisita::class, MandarAlHub::class, GuardarVisita::class, GuardarVisita::class),
            datos.cola.drop(3).map { it::class },
        )
        // The queued visit carries the business state that results from it.
        assertEquals("cliente", (datos.cola.last() as GuardarVisita).visita.negocioEstado)
    }

    @Test
    fun crearRutaHaceUnaParadaPorNegocioSinRepetir() = runBlocking {
        // The repeated "a" is dropped, and stop order starts at 1. The businesses need not exist
        // in the store for this to work.
        val id = repo.crearRuta("Centro", "2025-01-06", listOf("a", "b", "a"))

        val paradas = datos.visitas.filter { it.rutaId == id }
        assertEquals(listOf("a" to 1, "b" to 2), paradas.map { it.negocioId to it.orden })
        assertEquals(listOf(Ruta(id, "Centro", "2025-01-06")), datos.rutas)
        val op = datos.cola.single() as CrearRuta
        assertEquals(paradas.map { ParadaNueva(it.id, it.negocioId) }, op.paradas)
    }

    @Test
    fun ordenarYQuitarParadasSeEncolanComoCambiosDeRuta() = runBlocking {
        val id = repo.crearRuta("Centro", "2025-01-06", listOf("a", "b", "c"))
        // This destructuring relies on the three stops being the only visits, held in creation
        // order.
        val (va, vb, vc) = datos.visitas.map { it.id }

        repo.ordenarRuta(id, listOf(vc, va, vb))
        assertEquals(listOf(vc, va, vb), datos.visitas.sortedBy { it.orden }.map { it.id })

        repo.registrarVisita("b", vb, "hecha", "", null, null, false, null)
        // Removing a stop that already has a recorded visit also drops that visit's queued
        // GuardarVisita. The reorder stays queued with its full three-stop list.
        repo.quitarParada(id, vb)

        assertEquals(listOf(vc, va), datos.visitas.sortedBy { it.orden }.map { it.id })
        assertTrue(datos.cola.none { it is GuardarVisita })
        assertEquals(
            listOf(CambiosRuta(orden = listOf(vc, va, vb)), CambiosRuta(quitar = listOf(vb))),
            datos.cola.filterIsInstance<CambiarRuta>().map { it.cambios },
        )
    }
}
