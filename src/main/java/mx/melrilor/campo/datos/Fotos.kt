package mx.melrilor.campo.datos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Toma, prepara y descarta fotos para el reporte.
 *
 * Antes de subir una foto se reduce: el lado mayor se acota a 1600 px, se corrige
 * la orientación y se recomprime a JPEG.
 */
object Fotos {
    private const val LADO = 1600
    private const val CALIDAD = 82

    /**
     * Crea el archivo donde la cámara escribe la captura y devuelve su Uri
     * entregado por FileProvider.
     */
    fun nuevoArchivo(context: Context): Uri {
        // createTempFile fails if the folder does not exist, so it is created first; mkdirs does
        // nothing when it already exists.
        val carpeta = File(context.cacheDir, "fotos").apply { mkdirs() }
        val archivo = File.createTempFile("foto_", ".jpg", carpeta)
        // This authority must match the one descartarTemporal checks, or temporary captures will
        // never be deleted.
        return FileProvider.getUriForFile(context, "${context.packageName}.fotos", archivo)
    }

    /** Borra el archivo temporal de una captura descartada. Solo los nuestros. */
    fun descartarTemporal(context: Context, uri: Uri) {
        val nombre = uri.lastPathSegment ?: return
        if (uri.authority == "${context.packageName}.fotos") {
            File(File(context.cacheDir, "fotos"), nombre).delete()
        }
    }

    /**
     * Devuelve el JPEG listo para subir. Decodifica con escala de muestreo para no
     * cargar la imagen entera en memoria, rota según EXIF y recomprime: el JPEG
     * nuevo no lleva los metadatos EXIF del original.
     */
    suspend fun preparar(context: Context, uri: Uri): ByteArray = withContext(Dispatchers.Default) {
        val resolver = context.contentResolver

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode reads the dimensions without allocating pixels. The stream cannot
        // be rewound, so the Uri is opened again for each pass.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val mayor = maxOf(bounds.outWidth, bounds.outHeight)
        // If the decode fails or the stream is null, outWidth and outHeight stay at -1, so mayor
        // ends up at zero or below.
        if (mayor <= 0) throw ErrorApi("No se pudo leer la foto", 0)

        // La mayor potencia de dos que aún deja la imagen por encima del límite.
        var muestra = 1
        // For example, mayor 5000 gives muestra 2: the decode is about 2500 px, and the final
        // scale brings it down to 1600. Stopping before going below LADO keeps the scale a pure
        // reduction.
        while (mayor / (muestra * 2) >= LADO) muestra *= 2

        val reducida = resolver.openInputStream(uri)?.use { entrada ->
            BitmapFactory.decodeStream(entrada, null, BitmapFactory.Options().apply {
                inSampleSize = muestra
            })
        } ?: throw ErrorApi("No se pudo leer la foto", 0)

        // La rotación va en EXIF y el decodificador no la aplica: hay que aplicarla.
        val grados = resolver.openInputStream(uri)?.use { entrada ->
            ExifInterface(entrada).rotationDegrees
        } ?: 0

        // Un mínimo de 1 nunca agranda: la escala solo achica.
        val factor = minOf(1f, LADO.toFloat() / maxOf(reducida.width, reducida.height))
        val matriz = Matrix().apply {
            postScale(factor, factor)
            postRotate(grados.toFloat())
        }
        val lista = Bitmap.createBitmap(reducida, 0, 0, reducida.width, reducida.height, matriz, true)

        ByteArrayOutputStream().use { salida ->
            lista.compress(Bitmap.CompressFormat.JPEG, CALIDAD, salida)
            // createBitmap can return the same bitmap when the matrix changes nothing, and
            // recycling it twice must be avoided.
            if (lista !== reducida) lista.recycle()
            reducida.recycle()
            salida.toByteArray()
        }
    }
}
