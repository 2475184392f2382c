package mx.melrilor.campo.datos

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Negocio con el estado ya aplicado tras una visita (no muta el original).
 *
 * Al ligarlo a un hub, si estaba por visitar o visitado y no se eligió estado a mano, pasa a
 * "interesado". Una visita hecha a un negocio por visitar lo deja "visitado". Un estado elegido
 * a mano siempre gana.
 */
fun Negocio.despuesDeVisita(
    estadoVisita: String,
    productoId: String?,
    negocioEstado: String?,
    alHub: Boolean,
): Negocio {
    // The hub check runs first, so a hub visit turns "visitado" into "interesado" whatever
    // estadoVisita is. Any non-null negocioEstado wins in every branch.
    val estados = if (alHub && (estado == "por_visitar" || estado == "visitado") && negocioEstado == null) "interesado"
        else if (negocioEstado == null) if (estadoVisita == "hecha" && estado == "por_visitar") "visitado" else estado
        else negocioEstado
    // A productoId already listed is not added twice, and a null one leaves the list unchanged.
    val productosNuevos = if (productoId != null && productoId !in productos) productos + productoId else productos
    return copy(estado = estados, productos = productosNuevos)
}

/**
 * El repositorio: cada acción aplica, en un mismo `cambiar`, el cambio a los
 * datos y la operación que se encola para el servidor.
 *
 * Las fotos y medios se guardan como archivo en el teléfono y solo su camino
 * viaja en la operación.
 */
class Repositorio(
    private val almacen: Almacen,
    private val alCambiar: () -> Unit, // avisa: hay cosas nuevas para mandar
) {
    private fun nuevoId(): String = UUID.randomUUID().toString()
    private fun ahora(): String = Instant.now().toString()

    // Toda mutación pasa por acá: escribe y avisa al sincronizador.
    private suspend fun cambiar(cambio: (Datos) -> Datos) {
        almacen.cambiar(cambio)
        alCambiar()
    }

    // MARK: - Negocios
    // Id para un negocio nuevo, disponible antes de guardarlo.
    fun nuevoIdDeNegocio(): String = nuevoId()

    /**
     * An existing business is replaced in place and keeps its position. A new one goes to the
     * front.
     */
    suspend fun guardarNegocio(n: Negocio) = cambiar { d ->
        val negocios = if (d.negocios.any { it.id == n.id }) {
            d.negocios.map { if (it.id == n.id) n else it }
        } else {
            listOf(n) + d.negocios
        }
        d.copy(
            negocios = negocios,
            cola = d.cola.encolar(GuardarNegocio(nuevoId(), n.aEntrada())),
        )
    }

    suspend fun borrarNegocio(id: String) {
        cambiar { d ->
            val negocio = d.negocios.firstOrNull { it.id == id } ?: return@cambiar d
            val lasSuyas = d.recordatorios.filter { it.negocioId == id }
            val recordatoriosQuitados = lasSuyas.map { it.id }.toHashSet()
            // Queued operations that touch this business are dropped, except route creation and
            // route changes, which are kept. BorrarNegocio is appended after the filter so it is
            // never removed by it. An unknown id leaves the data unchanged, but alCambiar still
            // fires.
            d.copy(
                negocios = d.negocios.filter { it.id != id },
                visitas = d.visitas.filter { it.negocioId != id },
                recordatorios = d.recordatorios.filter { it.negocioId != id },
                fichas = d.fichas - id,
                cola = d.cola.filterNot { op ->
                    val tocaAlNegocio = op !is CrearRuta && op !is CambiarRuta && id in op.toca()
                    // Reminder operations are matched by the ids of this business's reminders,
                    // whatever toca() reports for them.
                    val deSuRecordatorio = when (op) {
                        is GuardarRecordatorio -> op.recordatorio.id in recordatoriosQuitados
                        is BorrarRecordatorio -> op.recordatorioId in recordatoriosQuitados
                        else -> false
                    }
                    tocaAlNegocio || deSuRecordatorio
                } + BorrarNegocio(nuevoId(), id, negocio.nombre),
            )
        }
        // Runs only after the change has been written, so it sees the data without this business.
        almacen.limpiarFotos()
    }

    // MARK: - Fotos
    suspend fun agregarFoto(negocioId: String, jpeg: ByteArray, tipo: String) {
        val fotoId = nuevoId()
        val archivo = File(almacen.dirFotos, "$fotoId.jpg")
        // The file is written before the data changes. If the write throws, no Foto and no
        // SubirFoto are added.
        withContext(Dispatchers.IO) { archivo.writeBytes(jpeg) }
        val nueva = Foto(fotoId, tipo, ahora(), archivo.path, false)
        cambiar { d ->
            d.copy(
                negocios = d.negocios.map {
                    if (it.id == negocioId) it.copy(fotos = listOf(nueva) + it.fotos) else it
                },
                cola = d.cola + SubirFoto(nuevoId(), negocioId, fotoId, tipo, archivo.path, nueva.fecha!!),
            )
        }
    }

    /**
     * Audio o video en un archivo temporal: se mueve a la carpeta de fotos
     * (".m4a" si es audio, ".mp4" si no) y el camino viaja en la cola para
     * subirse por separado.
     */
    suspend fun agregarMedio(negocioId: String, temporal: File, tipo: String) {
        val fotoId = nuevoId()
        // Anything other than "audio" gets ".mp4".
        val archivo = File(almacen.dirFotos, "$fotoId.${if (tipo == "audio") "m4a" else "mp4"}")
        withContext(Dispatchers.IO) {
            // Si no se puede renombrar, se copia y se borra el original.
            if (!temporal.renameTo(archivo)) {
                temporal.copyTo(archivo, overwrite = true)
                temporal.delete()
            }
        }
        val nueva = Foto(fotoId, tipo, ahora(), archivo.path, false)
        cambiar { d ->
            d.copy(
                negocios = d.negocios.map {
                    if (it.id == negocioId) it.copy(fotos = listOf(nueva) + it.fotos) else it
                },
                cola = d.cola + SubirFoto(nuevoId(), negocioId, fotoId, tipo, archivo.path, nueva.fecha!!),
            )
        }
    }

    suspend fun agregarApunte(negocioId: String, texto: String, por: String?) {
        // The trimmed text is both stored and sent. ahora() never returns null, so fecha!! holds.
        val nuevo = Apunte(nuevoId(), texto.trim(), ahora(), por, false)
        cambiar { d ->
            d.copy(
                negocios = d.negocios.map {
                    if (it.id == negocioId) it.copy(apuntes = listOf(nuevo) + it.apuntes) else it
                },
                cola = d.cola + GuardarApunte(
                    nuevoId(),
                    negocioId,
                    ApunteEntrada(nuevo.id, nuevo.texto, nuevo.fecha!!),
                ),
            )
        }
    }

    suspend fun borrarApunte(negocioId: String, apunteId: String) {
        // A pending GuardarApunte for this note is dropped, and BorrarApunte is still queued.
        cambiar { d ->
            d.copy(
                negocios = d.negocios.map { n ->
                    if (n.id == negocioId) {
                        n.copy(apuntes = n.apuntes.filter { it.id != apunteId })
                    } else {
                        n
                    }
                },
                cola = d.cola.filterNot { it is GuardarApunte && it.apunte.id == apunteId } +
                    BorrarApunte(nuevoId(), negocioId, apunteId),
            )
        }
    }

    // MARK: - Recordatorios
    // Cada acción manda su operación a la cola; el borrado de un negocio se
    // lleva sus recordatorios.
    suspend fun guardarRecordatorio(r: Recordatorio) = cambiar { d ->
        val copia = r.copy(subido = false)
        // subido is reset to false on every save. A saved reminder replaces the old one and moves
        // to the end of the list.
        d.copy(
            recordatorios = d.recordatorios.filter { it.id != r.id } + copia,
            cola = d.cola.encolar(GuardarRecordatorio(nuevoId(), copia)),
        )
    }

    /**
     * A pending GuardarRecordatorio is dropped, and BorrarRecordatorio is queued even if the id is
     * not stored.
     */
    suspend fun quitarRecordatorio(id: String) = cambiar { d ->
        d.copy(
            recordatorios = d.recordatorios.filter { it.id != id },
            cola = d.cola.filterNot { it is GuardarRecordatorio && it.recordatorio.id == id } +
                BorrarRecordatorio(nuevoId(), id),
        )
    }

    fun nuevoIdDeRecordatorio(): String = nuevoId()

    // MARK: - Ficha técnica
    // La ficha se guarda con su fecha y es local: no se encola ni avisa al
    // sincronizador.
    suspend fun guardarFicha(negocioId: String, ficha: FichaTecnica): Datos =
        almacen.cambiar { d ->
            d.copy(fichas = d.fichas + (negocioId to FichaGuardada(ficha, ahora())))
        }

    /**
     * The matching SubirFoto is dropped, and BorrarFoto is still queued. limpiarFotos runs after
     * the change is written.
     */
    suspend fun borrarFoto(negocioId: String, fotoId: String) {
        cambiar { d ->
            d.copy(
                negocios = d.negocios.map { n ->
                    if (n.id == negocioId) {
                        n.copy(fotos = n.fotos.filter { it.id != fotoId })
                    } else {
                        n
                    }
                },
                // La entrada de 'subir' ya no tiene a qué apuntar.
                cola = d.cola.filterNot { it is SubirFoto && it.fotoId == fotoId } +
                    BorrarFoto(nuevoId(), negocioId, fotoId),
            )
        }
        almacen.limpiarFotos()
    }

    // MARK: - Visitas
    suspend fun registrarVisita(
        negocioId: String,
        visitaId: String?,
        estado: String,
        resultado: String,
        productoId: String?,
        negocioEstado: String?,
        alHub: Boolean,
        donde: Ubicacion?,
    ) = cambiar { d ->
        val id = visitaId ?: nuevoId()
        // Only "hecha" and "no_estaba" get a time. Any other state sets fecha to null, replacing a
        // time stored earlier on the same visit.
        val fecha = if (estado == "hecha" || estado == "no_estaba") ahora() else null
        val entrada = VisitaEntrada(
            id = id,
            estado = estado,
            resultado = resultado,
            productoId = productoId,
            negocioEstado = negocioEstado,
            hechaEn = fecha,
            lat = donde?.lat,
            lng = donde?.lng,
            precision = donde?.precision,
        )
        // Reusing the stored visit keeps the fields not set below, such as rutaId and orden.
        val base = d.visitas.firstOrNull { it.id == id }
            ?: Visita(id = id, negocioId = negocioId)
        val visita = base.copy(
            estado = estado,
            resultado = resultado.takeUnless { it.isBlank() },
            productoId = productoId,
            hechaEn = fecha,
            lat = donde?.lat,
            lng = donde?.lng,
            precision = donde?.precision,
            por = d.config?.usuario?.nombre,
        )
        val negocio = d.negocios.firstOrNull { it.id == negocioId }
        // MandarAlHub is queued only when all three conditions hold, and it goes ahead of
        // GuardarVisita. The visit's resultado is null when the text is blank, while the entrada
        // keeps the raw text.
        val conHub = if (alHub && productoId != null && negocio != null) {
            d.cola + MandarAlHub(nuevoId(), negocioId, negocio.nombre, productoId, visita.resultado)
        } else {
            d.cola
        }
        d.copy(
            negocios = d.negocios.map {
                if (it.id == negocioId) {
                    it.despuesDeVisita(estado, productoId, negocioEstado, alHub)
                } else {
                    it
                }
            },
            visitas = if (d.visitas.any { it.id == id }) {
                d.visitas.map { if (it.id == id) visita else it }
            } else {
                d.visitas + visita
            },
            cola = conHub.encolar(GuardarVisita(nuevoId(), negocioId, entrada)),
        )
    }

    /**
     * Deja el negocio como pendiente con el producto dado y encola el aviso
     * al hub.
     */
    suspend fun mandarAlHub(negocioId: String, productoId: String) = cambiar { d ->
        val negocio = d.negocios.firstOrNull { it.id == negocioId } ?: return@cambiar d
        d.copy(
            negocios = d.negocios.map {
                // negocioEstado is passed as null and the state is forced to "pendiente". An
                // unknown business changes nothing.
                if (it.id == negocioId) it.despuesDeVisita("pendiente", productoId, null, true) else it
            },
            cola = d.cola + MandarAlHub(nuevoId(), negocioId, negocio.nombre, productoId),
        )
    }

    // MARK: - Rutas
    /**
     * Crea la ruta y, a la vez, una visita por parada (sin repetir negocios)
     * y su operación. Devuelve el id de la ruta.
     */
    suspend fun crearRuta(nombre: String, fecha: String, negocioIds: List<String>): String {
        val ruta = Ruta(nuevoId(), nombre, fecha)
        // distinct() keeps the first occurrence, so [a, b, a] gives two stops with orden 1 and 2.
        // Each stop id is also the id of its local Visita.
        val paradas = negocioIds.distinct().map { ParadaNueva(nuevoId(), it) }
        cambiar { d ->
            d.copy(
                rutas = listOf(ruta) + d.rutas,
                visitas = d.visitas + paradas.mapIndexed { i, p ->
                    Visita(id = p.id, negocioId = p.negocioId, rutaId = ruta.id, orden = i + 1)
                },
                cola = d.cola + CrearRuta(nuevoId(), ruta, paradas),
            )
        }
        return ruta.id
    }

    /**
     * Positions are 1-based: [x, y] gives x orden 1 and y orden 2. Ids outside this route are
     * skipped locally, but the whole list goes in CambiarRuta.
     */
    suspend fun ordenarRuta(rutaId: String, visitaIds: List<String>) = cambiar { d ->
        val numeros = visitaIds.withIndex().associate { (i, id) -> id to i + 1 }
        d.copy(
            visitas = d.visitas.map { v ->
                if (v.rutaId == rutaId && numeros.containsKey(v.id)) v.copy(orden = numeros[v.id]) else v
            },
            cola = d.cola +
                CambiarRuta(nuevoId(), rutaId, CambiosRuta(orden = visitaIds)),
        )
    }

    /**
     * The visit is removed whatever its route, and rutaId is used only in the queued change.
     */
    suspend fun quitarParada(rutaId: String, visitaId: String) = cambiar { d ->
        d.copy(
            visitas = d.visitas.filter { it.id != visitaId },
            // Se descarta el guardado pendiente de esa visita.
            cola = d.cola.filterNot { it is GuardarVisita && it.visita.id == visitaId } +
                CambiarRuta(nuevoId(), rutaId, CambiosRuta(quitar = listOf(visitaId))),
        )
    }

    /** Cambia el nombre y el día de la ruta y encola ambos. */
    suspend fun renombrarRuta(rutaId: String, nombre: String, fecha: String) = cambiar { d ->
        d.copy(
            rutas = d.rutas.map {
                if (it.id == rutaId) it.copy(nombre = nombre, fecha = fecha) else it
            },
            cola = d.cola + CambiarRuta(
                nuevoId(),
                rutaId,
                CambiosRuta(nombre = nombre, fecha = fecha),
            ),
        )
    }

    /**
     * The visits of the route are removed with it. An unknown id leaves the data unchanged.
     */
    suspend fun borrarRuta(rutaId: String) = cambiar { d ->
        val ruta = d.rutas.firstOrNull { it.id == rutaId } ?: return@cambiar d
        d.copy(
            rutas = d.rutas.filter { it.id != rutaId },
            visitas = d.visitas.filter { it.rutaId != rutaId },
            cola = d.cola + BorrarRuta(nuevoId(), rutaId, ruta.nombre),
        )
    }
}
