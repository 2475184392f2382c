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
