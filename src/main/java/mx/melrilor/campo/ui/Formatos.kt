package mx.melrilor.campo.ui

import android.text.format.DateUtils
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

val mexico: Locale = Locale.forLanguageTag("es-MX")

private val zona: ZoneId = ZoneId.of("America/Mexico_City")

/** Hoy en la hora de México, no importa en qué huso esté el teléfono. */
fun hoy(): LocalDate = LocalDate.now(zona)

/** "2026-07-06" → "lunes 6 de julio". */
fun fechaLarga(fecha: String): String = runCatching {
    // The input must be ISO yyyy-MM-dd. Otherwise the string is returned unchanged.
    LocalDate.parse(fecha).format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", mexico))
}.getOrDefault(fecha)

/** "Hoy", "Mañana", "Ayer" o la fecha corta ("EEE d MMM"). */
fun fechaCorta(fecha: String): String = runCatching {
    val d = LocalDate.parse(fecha)
    // Today, tomorrow and yesterday are taken in the Mexico City zone, not the phone's.
    when (d) {
        hoy() -> "Hoy"
        hoy().plusDays(1) -> "Mañana"
        hoy().minusDays(1) -> "Ayer"
        else -> d.format(DateTimeFormatter.ofPattern("EEE d MMM", mexico))
    }
}.getOrDefault(fecha)

/** "hace 2 horas", "hace 3 días"; null si no se puede leer la fecha. */
fun hace(iso: String?): String? {
    if (iso == null) return null
    return runCatching {
        // Times are shown in minutes at the finest. An unparseable ISO instant yields null.
        DateUtils.getRelativeTimeSpanString(
            Instant.parse(iso).toEpochMilli(),
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
        ).toString()
    }.getOrNull()
}

/** 130.0 → "130 m", 1450.0 → "1.5 km". */
fun metros(m: Double): String =
    if (m < 1000) "${(m / 10).toInt() * 10} m"
    else String.format(mexico, "%.1f km", m / 1000)

/**
 * Acepta el teléfono como lo escribe el promotor ("443 123 4567", "+52…",
 * "4431234567") y devuelve solo dígitos con el 52 de México al frente, los
 * dígitos de un número internacional escrito con "+", o null si no parece
 * un número válido.
 */
fun telefonoWhatsApp(telefono: String): String? {
    val solo = telefono.filter(Char::isDigit)
    return when {
        // Ten digits are taken as a local number: "443 123 4567" becomes "524431234567".
        solo.length == 10 -> "52$solo"
        solo.length == 12 && solo.startsWith("52") -> solo
        // Thirteen digits with 521 drop the 1: "5214431234567" becomes "524431234567".
        solo.length == 13 && solo.startsWith("521") -> "52${solo.drop(3)}"
        // This is checked last, so "+52 443 123 4567" already matched the 12-digit rule. Without
        // "+", other lengths are rejected.
        solo.length in 8..15 && telefono.trim().startsWith("+") -> solo
        else -> null
    }
}
