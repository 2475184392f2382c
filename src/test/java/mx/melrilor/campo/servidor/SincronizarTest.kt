/*
 * Covers the sync queue against the test server: an offline change waits with WorkManager work
 * scheduled, a rejected operation is dropped with a notice, territory config and the server's
 * snapshot replace local data, and everything written locally comes back unchanged. The datos
 * getter reads the store's current value on each use. sincronizarHastaVaciar repeats sincronizar
 * until it returns true, the queue is empty and the synchronizer is idle.
 */
package mx.melrilor.campo.servidor

import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mx.melrilor.campo.datos.Datos
import mx.melrilor.campo.datos.Rectangulo
import mx.melrilor.campo.datos.Recordatorio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** La cola de cambios contra el servidor y la instantánea que vuelve. */
@RunWith(RobolectricTestRunner::class)
class SincronizarTest : ConServidor() {

    /**
     * A getter rather than a stored value, so every read sees the latest state.
     */
    private val datos: Datos get() = app.almacen.datos.value

    private fun sincronizarHastaVaciar() = esperar {
        runBlocking { app.sincronizador.sincronizar() } && datos.cola.isEmpty() && !app.sincronizador.ocupado.value
    }

    @Test
    fun unCambioSinRedEsperaEnLaColaConSuTrabajoYLlegaAlVolverLaRed() {
        entrar()
        // Called after entrar, so the login itself still reaches the server.
        sinRed()
        val n = negocio("Papelería La Estrella")
        runBlocking { app.repositorio.guardarNegocio(n) }

        // El fallo pasajero (sin conexión) deja la operación y programa el trabajo "sincronizar".
        esperar { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sincronizar").get().isNotEmpty() }
        // Exactly one queued operation: the business just saved.
        assertEquals(1, datos.cola.size)

        // The session is pointed back at the test server's url before the queue is drained.
        app.sesion.cambiarApiUrl(url)
        sincronizarHastaVaciar()
        // Read back from the server rather than the store, which proves the change actually
        // reached it.
        val enServidor = runBlocking { app.api.sincronizar() }.negocios.single { it.id == n.id }
        assertEquals("Papelería La Estrella", enServidor.nombre)
        assertEquals("4431234567", enServidor.telefono)
    }

    @Test
    fun unaOperacionRechazadaSeDescartaConAvisoYLaColaSigue() {
        val n = negocio("Tortillería Lupita")
        runBlocking {
            // Un apunte para un negocio que el servidor no tiene (404), y detrás un cambio bueno.
            app.repositorio.agregarApunte("negocio-borrado", "Pasar el lunes", NOMBRE)
            app.repositorio.guardarNegocio(n)
        }
        entrar()
        val aviso = runBlocking {
            // UNDISPATCHED starts collecting before sincronizar runs, so the notice emitted during
            // that sync cannot be missed.
            val primero = async(start = CoroutineStart.UNDISPATCHED) { app.sincronizador.avisos.first() }
            app.sincronizador.sincronizar()
            primero.await()
        }
        // After the rejected note is dropped, the rest of the queue still drains.
        sincronizarHastaVaciar()
        assertTrue(aviso, aviso.endsWith("No existe el negocio negocio-borrado"))
        // Only the good business remains: the rejected note left nothing behind and did not block
        // the change queued after it.
        assertEquals(listOf(n.id), datos.negocios.map { it.id })
    }

    @Test
    fun traeLaConfigDelTerritorioYLaInstantaneaYFusiona() {
        entrar()
        // The territory is stored before syncing, so the config that comes back is for palenque.
        app.sesion.guardarTerritorio("palenque")
        // Lo que otro dispositivo dejó en el servidor, y uno viejo que ya no está allá.
        runBlocking {
            app.api.importarDelDenue("hotel", Rectangulo(sur = 17.50, oeste = -92.00, norte = 17.52, este = -91.98))
            // Written straight into the store, not queued, so the server never gets it and the
            // snapshot should drop it.
            app.almacen.cambiar { it.copy(negocios = listOf(negocio("Cerrado hace un mes"))) }
        }
        sincronizarHastaVaciar()

        val config = datos.config!!
        assertEquals("palenque", config.territorioActual)
        assertEquals("916", config.lada)
        assertEquals(17.5095, config.centro.lat, 1e-6)
        assertEquals(NOMBRE, config.usuario.nombre)
        // The business that exists only locally is gone, and the one imported on the server is
        // present.
        assertEquals(listOf("Hotel Chablis"), datos.negocios.map { it.nombre })
        assertNotNull(datos.sincronizado)
    }

    @Test
    fun loQueSeEscribioVuelveIgualDelServidor() {
        val (a, b, c) = listOf("Dental Sonrisa", "Gimnasio Titán", "Café La Parroquia").map(::negocio)
        runBlocking {
            val repo = app.repositorio
            listOf(a, b, c).forEach { repo.guardarNegocio(it) }
            repo.mandarAlHub(a.id, "clinova")
            val ruta = repo.crearRuta("Centro", "2025-06-02", listOf(a.id, b.id, c.id))
            // Visit ids in their original order. The route is then reversed and its middle stop
            // removed, leaving v3 then v1.
            val (v1, v2, v3) = datos.visitas.sortedBy { it.orden }.map { it.id }
            repo.ordenarRuta(ruta, listOf(v3, v2, v1))
            repo.quitarParada(ruta, v2)
            repo.registrarVisita(c.id, v3, "hecha", "Le interesó", "gymcore", "interesado", false, null)
            repo.guardarRecordatorio(Recordatorio(id = "r1", negocioId = a.id, texto = "Llamar el viernes", cuando = 1_900_000_000_000, hecho = true))
            repo.agregarApunte(b.id, "Pide precio por mayoreo", NOMBRE)
        }
        // Taken before login, while every operation is still queued, so the comparison covers the
        // whole round trip.
        val antes = resumen(datos)
        entrar()
        sincronizarHastaVaciar()

        assertEquals(antes, resumen(datos))
        // enHub is not part of resumen, so mandarAlHub's effect is checked on its own.
        assertTrue(datos.negocios.single { it.id == a.id }.enHub)
    }

    /** Lo que la app muestra de cada cosa escrita (sin lo que solo el teléfono guarda). */
    private fun resumen(d: Datos) = listOf(
        d.negocios.sortedBy { it.id }.map { listOf(it.id, it.estado, it.productos, it.apuntes.map { p -> p.id to p.texto }) },
        d.rutas,
        d.visitas.sortedBy { it.id }.map { listOf(it.id, it.negocioId, it.rutaId, it.orden, it.estado, it.resultado, it.productoId) },
        d.recordatorios.map { listOf(it.id, it.negocioId, it.texto, it.cuando, it.hecho) },
    )
}
