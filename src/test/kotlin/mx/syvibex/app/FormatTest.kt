/*
 * Checks the date and number formatters: day labels follow the Mexico City calendar, unreadable
 * dates fall back to a dash or empty text, and numbers use dots for thousands and two decimals for
 * goal averages.
 */
package mx.syvibex.app

import java.time.LocalDate
import java.time.ZoneId
import mx.syvibex.app.ui.dayLabel
import mx.syvibex.app.ui.goalsPerMatch
import mx.syvibex.app.ui.longDateLabel
import mx.syvibex.app.ui.number
import mx.syvibex.app.ui.timeLabel
import mx.syvibex.app.ui.updatedLabel
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    private val mexico = ZoneId.of("America/Mexico_City")

    /** 23:30 in Mexico City on [date]: already the next day in UTC. */
    private fun lateEvening(date: LocalDate) = date.atTime(23, 30).atZone(mexico).toOffsetDateTime().toString()

    @Test
    fun dayLabelsFollowMexicoCityCalendar() {
        // Each date is built late in the Mexico City evening, so a label worked out on the UTC
        // calendar would land on the wrong day.
        val today = LocalDate.now(mexico)
        assertEquals("Hoy", dayLabel(lateEvening(today)))
        assertEquals("Mañana", dayLabel(lateEvening(today.plusDays(1))))
        assertEquals("Ayer", dayLabel(lateEvening(today.minusDays(1))))
        // Midnight UTC is 18:00 of the previous day in Mexico City, and the long date label shows
        // that previous day too.
        assertEquals("18:00", timeLabel("2026-03-31T00:00:00Z"))
        assertEquals("Lunes 30 de marzo de 2026", longDateLabel("2026-03-31T00:00:00Z"))
    }

    @Test
    fun unparseableDatesShowADashOrNothing() {
        assertEquals("—", dayLabel("mañana"))
        assertEquals("—", timeLabel(""))
        assertEquals("", updatedLabel("2026-13-45"))
    }

    @Test
    fun numbersUseDotsForThousandsAndTwoDecimals() {
        assertEquals("1.234.567", number(1_234_567))
        // Averages are rounded to two decimals, and whole numbers keep both zeros.
        assertEquals("1.67", goalsPerMatch(1.666))
        assertEquals("2.00", goalsPerMatch(2.0))
    }
}
