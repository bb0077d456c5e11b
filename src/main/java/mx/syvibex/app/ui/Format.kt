package mx.syvibex.app.ui

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val TZ = ZoneId.of("America/Mexico_City")
private val ES = Locale("es", "MX")

/** Parse an ISO-8601 string as an OffsetDateTime, falling back to Instant; null if neither fits. */
private fun parseInstant(iso: String): Instant? =
    runCatching { OffsetDateTime.parse(iso).toInstant() }
        .recoverCatching { Instant.parse(iso) }
        .getOrNull()

/** "Hoy" / "Mañana" / "Ayer" / "Vie 3 may" in Mexico City time. */
fun dayLabel(iso: String): String {
    // Input that cannot be parsed shows a dash instead of failing.
    val i = parseInstant(iso) ?: return "—"
    val d = i.atZone(TZ).toLocalDate()
    // Today is also taken in Mexico City time, so both sides of the comparison use the same
    // calendar whatever the device zone.
    val today = LocalDate.now(TZ)
    return when {
        d == today -> "Hoy"
        d == today.plusDays(1) -> "Mañana"
        d == today.minusDays(1) -> "Ayer"
        else -> DateTimeFormatter.ofPattern("EEE d MMM", ES).format(d)
            .replace(".", "").replaceFirstChar { it.titlecase(ES) }
    }
}

/** "18:00" in Mexico City time. */
fun timeLabel(iso: String): String {
    val i = parseInstant(iso) ?: return "—"
    // An Instant carries no zone, so without withZone the hour fields cannot be resolved and
    // formatting throws.
    return DateTimeFormatter.ofPattern("HH:mm", ES).withZone(TZ).format(i)
}

/** "Lunes 30 de marzo de 2026" in Mexico City time. */
fun longDateLabel(iso: String): String {
    val i = parseInstant(iso) ?: return "—"
    return DateTimeFormatter.ofPattern("EEEE d 'de' MMMM 'de' yyyy", ES)
        .withZone(TZ).format(i)
        .replaceFirstChar { it.titlecase(ES) }
}

/** "30 mar 2026" in Mexico City time. */
fun shortDateLabel(iso: String): String {
    val i = parseInstant(iso) ?: return "—"
    // Removes any period the locale adds after abbreviated month names.
    return DateTimeFormatter.ofPattern("d MMM yyyy", ES).withZone(TZ).format(i).replace(".", "")
}

/** "16 jul · 12:04" in Mexico City time; empty if the input can't be parsed. */
fun updatedLabel(iso: String): String {
    val i = parseInstant(iso) ?: return ""
    return DateTimeFormatter.ofPattern("d MMM · HH:mm", ES).withZone(TZ).format(i).replace(".", "")
}

/** 1234 → "1.234" (dot as thousands separator). */
fun number(value: Int): String = String.format(ES, "%,d", value).replace(",", ".")

/**
 * Always two decimals, rounded half-up, e.g. 1.666 gives 1.67 with the es-MX decimal separator.
 */
fun goalsPerMatch(value: Double): String = String.format(ES, "%.2f", value)
