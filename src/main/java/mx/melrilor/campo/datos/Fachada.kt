package mx.melrilor.campo.datos

import android.graphics.BitmapFactory
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Lee los rótulos de la fachada con ML Kit (en el teléfono) y extrae los
 * teléfonos, los nombres probables del negocio y su tipo.
 *
 * Si la foto no se puede decodificar, devuelve una lectura vacía.
 *
 * Se usa la altura de cada línea como proxy de tipografía: las letras más
 * grandes en el rótulo suelen ser el nombre del negocio (y el resto: horario,
 * teléfono, slogan, van más chicas).
 */
suspend fun leerFachada(jpeg: ByteArray, lada: String = LADA_PALENQUE): LecturaFachada {
    // Undecodable bytes give null here, which returns an empty reading.
    val bitmap = withContext(Dispatchers.Default) {
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    } ?: return LecturaFachada(
        emptyList(),
        emptyList(),
        null
    )
    val reconocedor = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    try {
        // Rotation 0 reads the bitmap as stored; no orientation is corrected here.
        val t = reconocedor.process(InputImage.fromBitmap(bitmap, 0)).esperar()
        // Lines without a bounding box get height 0, so they sort after every measured line.
        val lineas = t.textBlocks.flatMap { bloque ->
            bloque.lines.map { l ->
                LineaLeida(texto = l.text, alto = l.boundingBox?.height() ?: 0)
            }
        }
        return LecturaFachada(
            telefonos = telefonosEnTexto(t.text, lada = lada),
            nombres = nombresProbables(lineas),
            tipo = TipoNegocio.en(t.text)
        )
    } finally {
        // This runs after the task succeeds or fails, so the bitmap is never recycled while
        // recognition still uses it.
        reconocedor.close()
        bitmap.recycle()
    }
}

private suspend fun <T : Any> Task<T>.esperar(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
}

/** Líneas que por su forma NO pueden ser el nombre del negocio. */
private val NO_ES_NOMBRE = Regex(
    "^(tel|cel|whats|wa\\b|horario|abierto|cerrado|lunes|martes|sabado|domingo|" +
        "servicio|pedidos|informes|facebook|instagram|www|http|" +
        "se renta|se vende|bienvenid|entrada|salida|aviso|promocion)"
)

/**
 * Heurística para sacar el nombre del negocio: se quedan las líneas cortas
 * (hasta 40 caracteres), hechas sobre todo de letras y con pocos dígitos, que
 * por forma no pintan como horario, slogan o teléfono. Se ordenan de la línea
 * más alta a la más baja y se devuelven hasta tres, sin repetir.
 */
fun nombresProbables(lineas: List<LineaLeida>): List<String> {
    val candidatas = lineas
        .map { it.copy(texto = it.texto.trim()) }
        .filter { linea ->
            val t = linea.texto
            // Letters must be at least 60% of the non-space characters. "ABC 123" has 3 of 6 and
            // is rejected, and four or more digits reject a line outright.
            t.count { it.isLetter() } >= 3 &&
                t.length <= 40 &&
                t.count { it.isLetter() }.toDouble() >= t.count { !it.isWhitespace() } * 0.6 &&
                t.count { it.isDigit() } < 4 &&
                !NO_ES_NOMBRE.containsMatchIn(sinAcentos(t))
        }
        .sortedByDescending { it.alto }
    // Duplicates are matched case-insensitively and the first one, from the tallest line, is kept.
    // take(3) runs after that, so up to three distinct names come back.
    return candidatas.map { comoNombre(it.texto) }.distinctBy { it.lowercase() }.take(3)
}

/** Los conectores que un rótulo escribe en minúscula aunque todo lo demás grite. */
private val MINUSCULAS = setOf("de", "del", "la", "las", "los", "el", "y", "e", "en", "a")

/**
 * Le quita los gritos al texto crudo del OCR: «PIZZA DE LA NONNA» → «Pizza
 * de la Nonna».
 *
 * Solo toca lo que no trae ninguna minúscula. Un nombre que ya trae
 * minúsculas lo respeta byte por byte.
 */
private fun comoNombre(texto: String): String {
    val todoVersalitas = texto.none { it.isLowerCase() }
    if (!todoVersalitas) return texto // ya viene «casi» normal: se respeta
    // Empty pieces are dropped, so runs of spaces collapse into one.
    return texto.lowercase().split(" ").filter { it.isNotEmpty() }.mapIndexed { i, palabra ->
        if (i > 0 && palabra in MINUSCULAS) {
            // The first word is always capitalized, so "EL REY" becomes "El Rey".
            palabra // «Pizza de la Nonna», no «Pizza De La Nonna»
        } else {
            palabra.replaceFirstChar { it.uppercase() }
        }
    }.joinToString(" ")
}
