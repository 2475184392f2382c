package mx.melrilor.campo.datos

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import mx.melrilor.campo.app

/**
 * Trabajo en segundo plano que lanza [Sincronizador.sincronizar].
 *
 * Solo corre si hay una sesión activa: sin token termina con éxito sin enviar peticiones.
 * Si la sincronización no se completa, pide un reintento.
 */
class TrabajoSincronizar(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext.app
        if (app.sesion.token.value == null) return Result.success()
        val listo = app.sincronizador.sincronizar()
        // Retry hands the work back to WorkManager to run again under its backoff policy; success
        // ends this attempt with no retry.
        return if (listo) Result.success() else Result.retry()
    }
}
