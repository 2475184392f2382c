/*
 * Pushes queued local changes to the server one at a time, always taking the head of the queue,
 * then fetches the config and the board and merges them into the store. pedir runs sincronizar on
 * an IO scope and falls back to a unique WorkManager job when it reports failure. A
 * default-network callback calls pedir each time a network becomes available. A Mutex keeps runs
 * from overlapping, and ocupado, enLinea and avisos expose progress, connectivity and
 * rejected-change notices as flows. despuesDeSubir marks the uploaded item as synced and drops the
 * operation from the queue.
 */
package mx.melrilor.campo.datos

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/** Vacía la cola hacia el servidor y, cuando queda al día, descarga el tablero nuevo. */
class Sincronizador(
    private val context: Context,
    private val api: Api,
    private val almacen: Almacen,
    private val sesion: Sesion,
) {
    /**
     * Taken with tryLock rather than lock, so a second caller returns at once instead of waiting
     * behind the running sync.
     */
    private val candado = Mutex()
    /**
     * With SupervisorJob, one failed launch does not cancel the other coroutines in this scope.
     */
    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _ocupado = MutableStateFlow(false)
    val ocupado: StateFlow<Boolean> = _ocupado
    /**
     * Read once when the object is built; the network callback updates it after that.
     */
    private val _enLinea = MutableStateFlow(hayInternet())
    val enLinea: StateFlow<Boolean> = _enLinea

    /**
     * Gets one notice per rejected operation; tryEmit never suspends, so the sync loop is not held
     * up by slow collectors.
     */
    private val _avisos = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val avisos: SharedFlow<String> = _avisos

    init {
        val red = context.getSystemService(ConnectivityManager::class.java)!!
        red.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Each newly available default network triggers a sync attempt.
            override fun onAvailable(network: Network) { _enLinea.value = true; pedir() }
            // Rechecks the active network instead of setting false, since another network may
            // still provide internet.
            override fun onLost(network: Network) { _enLinea.value = hayInternet() }
        })
    }

    private fun hayInternet(): Boolean {
        val red = context.getSystemService(ConnectivityManager::class.java)!!
        val puntos = red.getNetworkCapabilities(red.activeNetwork)
        return puntos?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** Sincroniza en segundo plano; si no se pudo, deja un trabajo programado. */
    fun pedir() {
        // Without a token nothing is launched and no job is scheduled.
        if (sesion.token.value == null) return
        alcance.launch { if (!sincronizar()) programar() }
    }

    private fun programar() {
        val pedido = OneTimeWorkRequest.Builder(TrabajoSincronizar::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP ignores this request while a job named "sincronizar" is still pending, so repeated
        // failures do not stack jobs.
        WorkManager.getInstance(context).enqueueUniqueWork("sincronizar", ExistingWorkPolicy.KEEP, pedido)
    }

    /** Corre los cambios pendientes y trae el tablero. Devuelve falso si no se pudo completar. */
    suspend fun sincronizar(): Boolean {
        if (sesion.token.value == null) return false
        // Reports success so that pedir schedules no job while another run is already in progress.
        if (!candado.tryLock()) return true  // ya hay una corriendo
        _ocupado.value = true
        return try {
            while (true) {
                // Rereads the store on each pass, so the loop ends only when the queue is empty.
                val pendiente = almacen.datos.value.cola.firstOrNull() ?: break
                try {
                    ejecutar(pendiente)
                    // Se quita al final: si la app muere en medio, el cambio se repite.
                    almacen.cambiar { it.despuesDeSubir(pendiente) }
                } catch (error: ErrorApi) {
                    // Returning here still runs the finally block, which releases the lock; the
                    // board is not downloaded.
                    if (error.pasajero) return false  // error pasajero: reintentar después
                    // Dato rechazado: se descarta para que no bloquee a lo de abajo.
                    almacen.cambiar { vigente -> vigente.copy(cola = vigente.cola.filter { it != pendiente }) }
                    _avisos.tryEmit("${pendiente.describir()}: ${error.message}")
                }
            }
            // Reached only once the queue is empty, so the server already holds every local change
            // before the board is fetched.
            val config = api.config(sesion.territorioId)
            val tablero = api.sincronizar()
            val listo = almacen.cambiar { actual -> actual.fusionar(config, tablero) }
            val ahora = System.currentTimeMillis()
            // Cancels alarms for finished reminders and sets them for future ones; a pending
            // reminder whose time has passed is left alone.
            listo.recordatorios.forEach { recordatorio ->
                when {
                    recordatorio.hecho -> Alarmas.cancelar(context, recordatorio.id)
                    recordatorio.cuando > ahora -> Alarmas.programar(context, recordatorio)
                }
            }
            almacen.limpiarFotos()
            true
        } catch (error: CancellationException) {
            throw error  // la cancelación no cuenta como error
        } catch (otro: Exception) {
            Log.w("Sincronizador", "No se pudo sincronizar", otro)
            false
        } finally {
            _ocupado.value = false
            candado.unlock()
        }
    }

    private suspend fun ejecutar(operacion: Operacion) {
        when (operacion) {
            is GuardarNegocio -> api.guardarNegocio(operacion.negocio)
            is BorrarNegocio -> api.borrarNegocio(operacion.negocioId)
            is SubirFoto -> {
                val archivo = File(operacion.archivo)
                // Thrown as ErrorApi so that the catch in sincronizar handles it like a server
                // error on the same operation.
                if (!archivo.exists()) throw ErrorApi("el archivo ya no está en el teléfono", 410)
                // The whole photo is read into memory before it is uploaded.
                api.subirFoto(operacion.negocioId, operacion.fotoId, operacion.tipo, operacion.tomadaEn, archivo.readBytes())
            }
            is BorrarFoto -> api.borrarFoto(operacion.fotoId)
            is GuardarApunte -> api.guardarApunte(operacion.negocioId, operacion.apunte)
            is BorrarApunte -> api.borrarApunte(operacion.apunteId)
            is GuardarVisita -> api.guardarVisita(operacion.negocioId, operacion.visita)
            is MandarAlHub -> api.mandarAlHub(operacion.negocioId, operacion.productoId, operacion.resultado)
            is CrearRuta -> api.crearRuta(operacion.ruta, operacion.paradas)
            is CambiarRuta -> api.cambiarRuta(operacion.rutaId, operacion.cambios)
            is BorrarRuta -> api.borrarRuta(operacion.rutaId)
            is GuardarRecordatorio -> api.guardarRecordatorio(operacion.recordatorio)
            is BorrarRecordatorio -> api.borrarRecordatorio(operacion.recordatorioId)
        }
    }
}

/**
 * Devuelve los datos tal como quedan después de que [op] llegó a la nube: la foto, el apunte o el
 * recordatorio que subió se marca sincronizado y la operación sale de la cola.
 */
fun Datos.despuesDeSubir(op: Operacion): Datos {
    val d = this
    // Only SubirFoto and GuardarApunte change the businesses; every other operation keeps the list
    // as it is.
    val negocios = when (op) {
        is SubirFoto -> d.negocios.map { negocio ->
            if (negocio.id == op.negocioId) {
                negocio.copy(fotos = negocio.fotos.map { foto ->
                    if (foto.id == op.fotoId) foto.copy(subida = true) else foto
                })
            } else {
                negocio
            }
        }
        is GuardarApunte -> d.negocios.map { negocio ->
            if (negocio.id == op.negocioId) {
                negocio.copy(apuntes = negocio.apuntes.map { apunte ->
                    if (apunte.id == op.apunte.id) apunte.copy(subido = true) else apunte
                })
            } else {
                negocio
            }
        }
        else -> d.negocios
    }
    // Matches by reminder id, so a reminder edited after queuing is still marked as uploaded.
    val recordatorios = if (op is GuardarRecordatorio) {
        d.recordatorios.map { recordatorio ->
            if (recordatorio.id == op.recordatorio.id) recordatorio.copy(subido = true) else recordatorio
        }
    } else {
        d.recordatorios
    }
    // The queue filter removes every equal entry: a queue of [A, B, A] becomes [B] after A.
    return d.copy(
        negocios = negocios,
        cola = d.cola.filter { it != op },
        recordatorios = recordatorios,
    )
}
