package mx.melrilor.campo.ui

import mx.melrilor.campo.datos.Discurso
import mx.melrilor.campo.datos.Producto

/**
 * El mensaje de presentación, armado con el nombre del negocio, el vendedor y el
 * enlace. Cambia según haya o no producto.
 */
fun mensajeDePresentacion(
    negocio: String,
    producto: Producto?,
    vendedor: String?,
    enlace: String?,
): String {
    // Only the first word of the seller's name is kept, so " Ana López " greets as "Ana"; a null
    // or blank name falls back to the generic greeting.
    val de = vendedor?.trim()?.substringBefore(' ')?.takeIf { it.isNotEmpty() }
        ?.let { "Hola, ¿qué tal? Soy $it, de Nexium Digital." }
        ?: "Hola, ¿qué tal? Te escribo de Nexium Digital."
    // A blank business name gives null, so the "por ..." fragment is dropped instead of leaving
    // "por " with nothing after it.
    val paraNegocio = negocio.trim().takeIf { it.isNotEmpty() }?.let { "por $it" }

    return if (producto == null) {
        // With no business and no link this becomes null and the paragraph is skipped.
        val pedido = listOfNotNull(
            paraNegocio?.let { "Te escribo $it." },
            enlace?.let { "Te dejo lo que hacemos: $it" },
        ).joinToString(" ").ifEmpty { null }
        listOfNotNull(
            de,
            pedido,
            "¿Tienes unos minutos para platicar?",
        ).joinToString("\n\n")
    } else {
        // A headline is added after a colon, with its first letter lowered unless it looks like an
        // acronym ("IVA" stays as it is); without one, the sentence ends with a period.
        listOfNotNull(
            de,
            "${listOfNotNull("Te escribo", paraNegocio, "para compartirte ${producto.nombre}").joinToString(" ")}" +
                (producto.titular?.let { ": ${enMinuscula(it)}" } ?: "."),
            enlace?.let { "Aquí lo ves en un minuto: $it" },
            "¿Te cuento cómo te ayudaría?",
        ).joinToString("\n\n")
    }
}

/**
 * El guion para cuando NO hay señal de uso del negocio. Lo que cambia es el
 * nombre del negocio, el vendedor y el producto, y se cierra pidiendo si le
 * puedes mandar la información.
 */
fun discursoSinSenal(
    negocio: String,
    producto: Producto?,
    vendedor: String?,
    enlace: String?,
): Discurso {
    val quien = vendedor?.trim()?.substringBefore(' ')?.takeIf { it.isNotEmpty() }
        ?.let { "soy $it, de Nexium Digital" } ?: "vengo de Nexium Digital"

    return Discurso(
        producto = producto?.id ?: "ninguno",
        apertura = "Buen día, $quien. ¿Me regala un minuto? " +
            "Ayudamos a negocios como $negocio a ordenar su día a día.",
        puntos = producto?.let { listOfNotNull(it.titular) + it.puntos.take(3) }.orEmpty(),
        preguntas = listOf(
            "¿Cómo llevan hoy el control: en libreta, en Excel o con algún sistema?",
            "¿Qué es lo que más tiempo les quita en la semana?",
        ),
        cierre =
            "¿Le puedo mandar la información por WhatsApp y platicamos 30 minutos " +
                "para ver cómo opera hoy?",
        whatsapp = mensajeDePresentacion(negocio, producto, vendedor, enlace),
        enlace = enlace,
    )
}

/** El discurso entero en texto corrido. */
fun Discurso.comoTexto(): String = buildString {
    appendLine(apertura)
    puntos.forEach { appendLine(it) }
    if (preguntas.isNotEmpty()) {
        appendLine()
        appendLine(preguntas.joinToString(" "))
    }
    appendLine()
    append(cierre)
}

/** Baja la inicial solo si la segunda letra ya es minúscula, para no tocar siglas. */
private fun enMinuscula(t: String): String =
    if (t.length > 1 && t[1].isLowerCase()) t.replaceFirstChar { it.lowercase() } else t
