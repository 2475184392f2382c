package mx.melrilor.campo.datos

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persistencia local del trabajo en campo: un JSON en filesDir, expuesto como flujo
 * observable. Todo se lee y escribe aquí, sin depender de la red; las operaciones pendientes
 * quedan en [Datos.cola].
 *
 * La escritura es atómica (AtomicFile): si el celular se apaga a media escritura, el archivo
 * anterior se conserva íntegro.
 */
class Almacen(context: Context) {

    // encodeDefaults hace que los campos del modelo aparezcan explícitos en el archivo
    // aunque coincidan con su default.
    private val json = Json {
        ignoreUnknownKeys = true   // tolerante a versiones futuras del archivo
        encodeDefaults = true
        explicitNulls = false
    }

    private val dir = context.filesDir
    private val archivo = AtomicFile(File(dir, "campo.json"))
    private val candado = Mutex()   // serializa lectura-modificación-escritura

    /**
     * Properties initialize in declaration order, and leer() needs json and archivo, so this line
     * must stay below them. The file is read synchronously on whatever thread builds the Almacen.
     */
    private val _datos = MutableStateFlow(leer())
    /** Vista reactiva del estado completo. */
    val datos: StateFlow<Datos> = _datos

    /** Carpeta de fotos capturadas (privada de la app). */
    val dirFotos: File = File(dir, "fotos").also { it.mkdirs() }

    /** Lee el archivo; si no existe (primera ejecución) o está corrupto, arranca vacío. */
    private fun leer(): Datos = try {
        json.decodeFromString<Datos>(archivo.readFully().decodeToString())
    } catch (_: FileNotFoundException) {
        Datos()
    } catch (e: Exception) {
        // Archivo corrupto: NO se borra en silencio. Se conserva como "campo-danado-<ts>.json"
        // para recuperación manual.
        Log.e("Almacen", "No se pudo leer campo.json; se guarda aparte", e)
        // Moving the unreadable file aside lets the next write create a fresh campo.json instead
        // of failing again on the same content.
        archivo.baseFile.renameTo(File(dir, "campo-danado-${System.currentTimeMillis()}.json"))
        Datos()
    }

    /**
     * Aplica una transformación atómica sobre el estado y lo persiste. Es el ÚNICO punto de
     * escritura: toda mutación pasa por aquí.
     */
    suspend fun cambiar(cambio: (Datos) -> Datos): Datos = candado.withLock {
        val siguiente = cambio(_datos.value)
        // Equality here is the equals() of Datos, so a change that yields an equal value neither
        // touches disk nor notifies observers.
        if (siguiente == _datos.value) return siguiente   // sin efecto: no se escribe a disco

        withContext(Dispatchers.IO) {
            escribir(siguiente)
        }
        // The new state is published only after the write succeeds; if escribir throws, memory
        // keeps the old state and the caller gets the exception.
        _datos.value = siguiente
        siguiente
    }

    /** Escribe el estado completo a disco de forma atómica. */
    private fun escribir(d: Datos) {
        val respaldo = archivo.startWrite()
        try {
            respaldo.write(json.encodeToString(d).encodeToByteArray())
            archivo.finishWrite(respaldo)
        } catch (e: Exception) {
            archivo.failWrite(respaldo)   // descarta el parcial; conserva el JSON anterior
            throw e
        }
    }

    /**
     * Borra fotos de campo que ya no están referenciadas por ningún dato ni cola.
     */
    suspend fun limpiarFotos() = withContext(Dispatchers.IO) {
        val referenciadas = _datos.value.negocios
            .flatMap { it.fotos }.mapNotNull { it.archivo }.toSet() +
            _datos.value.cola.filterIsInstance<SubirFoto>()
                .map { it.archivo }
        // References must use the same path form as File(dirFotos, name).path, or a referenced
        // photo gets deleted.
        dirFotos.listFiles()?.filterNot { referenciadas.contains(it.path) }?.forEach { it.delete() }
    }
}

/**
 * Arma los datos nuevos a partir de la instantánea del servidor y de lo que este dispositivo
 * todavía tiene en la cola:
 *
 *  • Lo que la cola tocó gana sobre la versión del servidor y se conserva tal como está en local.
 *  • Lo que el servidor ya no trae solo se conserva si la cola lo tocó.
 *  • Lo demás se toma del servidor.
 *
 * La hora y la configuración se toman tal cual llegan.
 */
fun Datos.fusionar(config: Config, s: Instantanea): Datos {
    val d = this
    val tocados = d.cola.flatMap { it.toca() }.toSet()

    // — Negocios —
    val porId = d.negocios.associateBy { it.id }
    val idsReparto = s.negocios.map { it.id }.toSet()
    val enReparto = s.negocios.mapNotNull { n ->
        if (n.id in tocados) porId[n.id] else n.copy(fotos = juntarFotos(n.fotos, porId[n.id]?.fotos.orEmpty()))
    }
    // el servidor ya no lo trae: solo se conserva si tiene un toque pendiente
    val faltantes = d.negocios.filter { it.id !in idsReparto && it.id in tocados }
    val negocios = enReparto + faltantes

    // — Rutas —
    // Una ruta tocada se queda con su versión local; si ya no existe en local, se descarta.
    val porRuta = d.rutas.associateBy { it.id }
    val idsRut = s.rutas.map { it.id }.toSet()
    // mapNotNull drops a touched route that no longer exists locally, even when the server still
    // sends it.
    val rutasRep = s.rutas.mapNotNull { if (it.id in tocados) porRuta[it.id] else it }
    val rutasFalt = d.rutas.filter { it.id !in idsRut && it.id in tocados }
    val rutas = rutasRep + rutasFalt
    val idsRutTocadas = rutas.map { it.id }.filter { it in tocados }.toSet()

    // — Visitas —
    val porVisita = d.visitas.associateBy { it.id }
    val idsVisRep = s.visitas.map { it.id }.toSet()
    // Las visitas del servidor de una ruta tocada se quedan fuera.
    val repVigentes = s.visitas.filterNot { it.rutaId in idsRutTocadas }
    val visRep = repVigentes.mapNotNull { v: Visita -> if (v.id in tocados) porVisita[v.id] else v }
    // Se conservan las locales de una ruta tocada y las tocadas que el servidor no trae.
    val visFalt = d.visitas.filter { it.rutaId in idsRutTocadas || (it.id !in idsVisRep && it.id in tocados) }
    val visitas = visRep + visFalt

    // — Recordatorios —
    val borrado = d.cola.filterIsInstance<BorrarRecordatorio>().map { it.recordatorioId }.toSet()
    val porRec = d.recordatorios.associateBy { it.id }
    val idsRec = s.recordatorios.map { it.id }.toSet()
    val recRep = s.recordatorios.mapNotNull {
        when {
            // A pending deletion wins over any other touch, so the reminder stays out.
            it.id in borrado -> null
            it.id in tocados -> porRec[it.id]
            else -> it.copy(subido = true)
        }
    }
    // A local reminder not yet uploaded survives even without a touch, but an uploaded one the
    // server stopped sending is dropped.
    val recFalt = d.recordatorios.filter { it.id !in idsRec && it.id !in borrado && (it.id in tocados || !it.subido) }
    val recs = (recRep + recFalt).distinctBy { it.id }.sortedBy { it.cuando }

    // A visit touched in the queue whose local route is also touched comes from both visRep and
    // visFalt, so distinctBy keeps the first copy, which is the visRep one.
    val vivos = visitas.distinctBy { it.id }

    return d.copy(
        config = config,
        negocios = negocios,
        rutas = rutas,
        visitas = vivos,
        sincronizado = s.hora,
        recordatorios = recs,
    )
}

/**
 * Une las fotografías de un mismo negocio del servidor con las de este dispositivo:
 *  • Las del servidor conservan su orden y toman el archivo local de la foto con el mismo id.
 *  • Las locales no subidas que el servidor no trae van al frente.
 */
private fun juntarFotos(servidor: List<Foto>, locales: List<Foto>): List<Foto> {
    val nombres = locales.associate { it.id to it.archivo }
    // A server photo with no local match gets a null archivo.
    val sumadas = servidor.map { it.copy(archivo = nombres[it.id]) }
    val vistas = servidor.map { it.id }.toSet()
    // Uploaded local photos the server no longer sends are dropped.
    val arriba = locales.filter { !it.subida && it.id !in vistas }
    return arriba + sumadas
}
