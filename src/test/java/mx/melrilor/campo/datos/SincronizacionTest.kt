/*
 * Tests the pure merge rules on Datos, with no Android involved. fusionar combines local data with
 * a server Instantanea, letting whatever the cola still touches stay local. despuesDeSubir applies
 * one finished upload by marking the item as sent and removing the operation from the cola.
 * ErrorApi.pasajero decides which failure codes are retried.
 */
package mx.melrilor.campo.datos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas con que el sincronizador junta lo local con lo del servidor. */
class SincronizacionTest {
    /**
     * A fixed config, which is only checked to be copied into the merged result.
     */
    private val config = Config(Usuario("u1", "Ana", "ana@campo.example", "agente"), emptyList(), Centro(19.7, -101.2, 13f))

    private fun negocio(id: String, nombre: String) = Negocio(id = id, nombre = nombre, lat = 19.70, lng = -101.19)

    /**
     * The snapshot's timestamp becomes the result's sincronizado value.
     */
    private fun instantanea(
        negocios: List<Negocio> = emptyList(),
        recordatorios: List<Recordatorio> = emptyList(),
    ) = Instantanea("2025-01-06T16:00:00Z", negocios, emptyList(), emptyList(), recordatorios)

    @Test
    fun loQueLaColaTocaSeQuedaLocalYLoQueYaNoVieneSeVa() {
        val nuevo = negocio("nuevo", "Recién dado de alta")
        val local = Datos(
            negocios = listOf(negocio("tocado", "Versión local"), negocio("viejo", "Ya no existe"), nuevo),
            cola = listOf(GuardarNegocio("o1", negocio("tocado", "Versión local").aEntrada()), GuardarNegocio("o2", nuevo.aEntrada())),
        )

        // Worked case: "tocado" keeps its local version because a queued operation touches it.
        // "otro" comes from the server. "nuevo" survives because it is queued. "viejo" is dropped
        // because it is neither on the server nor queued. Server items come first, followed by
        // queued local-only ones.
        val listo = local.fusionar(config, instantanea(listOf(negocio("tocado", "Versión vieja"), negocio("otro", "Del equipo"))))

        assertEquals(
            listOf("tocado" to "Versión local", "otro" to "Del equipo", "nuevo" to "Recién dado de alta"),
            listo.negocios.map { it.id to it.nombre },
        )
        // Merging never alters the cola.
        assertEquals(local.cola, listo.cola)
        assertEquals(config, listo.config)
        assertEquals("2025-01-06T16:00:00Z", listo.sincronizado)
    }

    @Test
    fun losRecordatoriosSinSubirSobrevivenYLosBorradosNoVuelven() {
        val local = Datos(
            recordatorios = listOf(
                Recordatorio("subido", "n", "Ya no está en el servidor", 1L, subido = true),
                Recordatorio("sinSubir", "n", "Hecho sin señal", 4L, subido = false),
            ),
            cola = listOf(BorrarRecordatorio("o1", "borrado")),
        )
        val servidor = listOf(
            Recordatorio("borrado", "n", "Se borró aquí", 2L),
            Recordatorio("delEquipo", "n", "Llamar", 3L),
        )

        // "subido" disappears because the server no longer has it. "sinSubir" stays. "borrado" is
        // not restored because its deletion is queued. "delEquipo" arrives already marked subido.
        val listo = local.fusionar(config, instantanea(recordatorios = servidor))

        assertEquals(listOf("delEquipo" to true, "sinSubir" to false), listo.recordatorios.map { it.id to it.subido })
    }

    @Test
    fun despuesDeSubirMarcaLoSubidoYSacaLaOperacion() {
        val n = negocio("a", "Tacos").copy(
            fotos = listOf(Foto("f1", "fachada", "2025-01-06T10:00:00Z", "/fotos/f1.jpg", subida = false)),
            apuntes = listOf(Apunte("p1", "Abre a las 9", "2025-01-06T10:00:00Z", subido = false)),
        )
        val subirFoto = SubirFoto("o1", "a", "f1", "fachada", "/fotos/f1.jpg", "2025-01-06T10:00:00Z")
        val apunte = GuardarApunte("o2", "a", ApunteEntrada("p1", "Abre a las 9", "2025-01-06T10:00:00Z"))
        val recordatorio = GuardarRecordatorio("o3", Recordatorio("r1", "a", "Volver", 1L))
        val d = Datos(negocios = listOf(n), recordatorios = listOf(recordatorio.recordatorio), cola = listOf(subirFoto, apunte, recordatorio))

        // The calls follow the cola order, and each one flips the flag of its matching item and
        // removes that operation.
        val listo = d.despuesDeSubir(subirFoto).despuesDeSubir(apunte).despuesDeSubir(recordatorio)

        assertTrue(listo.negocios.single().fotos.single().subida)
        assertTrue(listo.negocios.single().apuntes.single().subido)
        assertTrue(listo.recordatorios.single().subido)
        assertTrue(listo.cola.isEmpty())
    }

    @Test
    fun soloLosErroresPasajerosSeReintentan() {
        // 0 counts as transient together with 401, 408, 429 and 5xx codes. The other 4xx codes are
        // never retried.
        val codigos = listOf(0, 401, 408, 429, 500, 503, 400, 403, 404, 409, 410, 422)
        assertEquals(listOf(0, 401, 408, 429, 500, 503), codigos.filter { ErrorApi("falló", it).pasajero })
    }
}
