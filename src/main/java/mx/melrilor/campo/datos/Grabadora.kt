package mx.melrilor.campo.datos

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Nota de voz del reporte. Encapsula MediaRecorder grabando AAC en contenedor
 * MP4. Una sola grabación a la vez.
 */
class Grabadora(private val context: Context) {

    private var grabadora: MediaRecorder? = null
    private var archivo: File? = null

    val grabando: Boolean get() = grabadora != null

    /** Empieza a escribir en [destino]. Devuelve false si el hardware se negó. */
    fun empezar(destino: File): Boolean {
        // MediaRecorder(Context) exists only from API 31; older versions need the deprecated
        // constructor.
        val g = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION") MediaRecorder()
        }

        return try {
            // MediaRecorder requires source, then format, then encoder in this order, or it throws
            // IllegalStateException.
            g.setAudioSource(MediaRecorder.AudioSource.MIC)
            g.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            g.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            g.setAudioEncodingBitRate(64_000)
            g.setAudioSamplingRate(44_100)
            // Tope de 310 segundos.
            g.setMaxDuration(310_000)
            g.setOutputFile(destino.path)
            g.prepare()
            g.start()
            // This is assigned only after start succeeds, so grabando is true only while a
            // recording is running.
            grabadora = g
            archivo = destino
            true
        } catch (_: Exception) {
            // Releasing here means a failed attempt does not keep holding the microphone.
            g.release()
            false
        }
    }

    /**
     * Detiene y devuelve el archivo listo para subir. Null si no se grababa, si
     * detener falló o si la grabación salió en cero bytes; en esos casos el
     * archivo se borra. MediaRecorder tira RuntimeException si se detiene antes
     * del primer buffer: se traga.
     */
    fun terminar(): File? {
        val g = grabadora ?: return null
        val ok = try {
            g.stop()
            true
        } catch (_: Throwable) {
            false
        }
        g.release()
        grabadora = null
        val f = archivo
        return f?.takeIf { ok && it.length() > 0 } ?: run {
            f?.delete()
            null
        }
    }

    /** Suelta y borra sin convertir en reporte. */
    fun cancelar() {
        // terminar already deletes failed recordings, and this also deletes the good one, so no
        // file is left behind.
        terminar()?.delete()
    }
}
