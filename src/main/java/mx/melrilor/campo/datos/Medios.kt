package mx.melrilor.campo.datos

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.resume

// Medios.kt — video y audio: captura, compresión, y reproducción. El archivo temporal
// vive en cacheDir/medios/.
//
//   Video → Media3 Transformer: recorte a 30 s, 480p, 1.2 Mbps.
//   Audio → archivo temporal .m4a.
//
// Ambos reproducen con ACTION_VIEW vía FileProvider, y los descargados del Hub se
// guardan con su id como nombre.

internal object Medios {

    /** cacheDir/medios/ — compartido por todos los medios temporales. */
    private fun dirTemporal(context: Context): File =
        File(context.cacheDir, "medios").apply { mkdirs() }

    /**
     * The authority must match the FileProvider declared for this package, and files must sit
     * under a path it exposes.
     */
    private fun uriDe(context: Context, archivo: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fotos", archivo)

    /** Archivo temporal nuevo para grabar un video → el Uri que la cámara escribe. */
    fun nuevoVideo(context: Context): Pair<File, Uri> {
        // createTempFile picks a unique name, so captures never overwrite each other.
        val archivo = File.createTempFile("video_", ".mp4", dirTemporal(context))
        return archivo to uriDe(context, archivo)
    }

    /** Archivo temporal nuevo para grabar audio. */
    fun nuevoAudio(context: Context): File =
        File.createTempFile("audio_", ".m4a", dirTemporal(context))

    /** Abre un archivo (video/audio) en la app del sistema; toast si no hay ninguna. */
    fun reproducir(context: Context, archivo: File, tipo: String) {
        // Any tipo other than "audio" is treated as video.
        val mime = if (tipo == "audio") "audio/mp4" else "video/mp4"
        // NEW_TASK allows starting from a non-Activity context, and the read grant lets the player
        // open the content Uri.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uriDe(context, archivo), mime)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No hay app para reproducirlo", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Persiste bytes bajados del Hub en cacheDir/medios con nombre-id.
     */
    suspend fun guardarBajado(context: Context, id: String, tipo: String, bytes: ByteArray): File =
        withContext(Dispatchers.IO) {
            val ext = if (tipo == "audio") "m4a" else "mp4"
            // The same id always maps to the same file, so a repeated download overwrites it.
            File(dirTemporal(context), "$id.$ext").apply { writeBytes(bytes) }
        }

    /**
     * Comprime `entrada` en `salida` (recorte a 30 s, 480p, H.264 a 1.2 Mbps, AAC).
     * Devuelve false si la entrada no existe o está vacía, o si la exportación falla.
     */
    suspend fun comprimirVideo(context: Context, entrada: File, salida: File): Boolean =
        withContext(Dispatchers.Main) {
            // A missing or empty input returns false without starting an export.
            if (!entrada.exists() || entrada.length() == 0L) return@withContext false
            // The transformer is built, started and cancelled on the main thread, which provides
            // the Looper its callbacks run on.
            suspendCancellableCoroutine { c ->
                val item = MediaItem.Builder()
                    .setUri(Uri.fromFile(entrada))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder().setEndPositionMs(30_000L).build()
                    )
                    .build()
                // The empty first list means no audio effects. The video is scaled to 480 px high
                // with its aspect ratio kept, so 1920x1080 becomes about 853x480.
                val editado = EditedMediaItem.Builder(item)
                    .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(480))))
                    .build()
                val transformer = Transformer.Builder(context)
                    .setVideoMimeType("video/avc")
                    .setAudioMimeType("audio/mp4a-latm")
                    .setEncoderFactory(
                        DefaultEncoderFactory.Builder(context)
                            .setRequestedVideoEncoderSettings(
                                VideoEncoderSettings.Builder().setBitrate(1_200_000).build()
                            )
                            .build()
                    )
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            // A completed export counts as success only if the output file has
                            // bytes, so an empty result returns false.
                            if (c.isActive) c.resume(salida.length() > 0L)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            if (c.isActive) c.resume(false)
                        }
                    })
                    .build()
                transformer.start(editado, salida.path)
                // Cancelling the coroutine stops the export; the isActive checks in the listener
                // then keep it from resuming twice.
                c.invokeOnCancellation { transformer.cancel() }
            }
        }
}

/** Límites de captura: 30 s video, 5 min audio. */
const val VIDEO_SEGUNDOS = 30
const val AUDIO_MINUTOS = 5
