/*
 * Feeds MedTimeline.rows a seven-day window and checks clipping, grouping per drug, open-ended and
 * cancelled bars, row colours, and the fractional span and ticks derived from the window.
 */
package com.zenranex.app.shared

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.Course
import ru.zalravik.shared.chart.MedTimeline

/** The rows, bars and ticks of the medication timeline (J21). */
class MedTimelineTest {
    private val from = LocalDate.of(2024, 3, 1)
    private val to = LocalDate.of(2024, 3, 7)

    @Test
    fun coursesAreClippedToTheWindowAndGroupedPerDrug() {
        val rows = MedTimeline.rows(
            listOf(
                Course("Б", from.plusDays(2), null, "1 таб."),
                Course("А", from.minusDays(5), from.plusDays(1), "2 мл"),
                Course("А", from.plusDays(4), from.plusDays(20), "2 мл", cancelledAt = from.plusDays(5)),
                Course("В", to.plusDays(1), null, "1 таб."),
            ),
            from, to,
        )
        // В starts the day after the window and gets no row; А comes first though Б is listed
        // first.
        assertEquals(listOf("А", "Б"), rows.map { it.name })
        // А's first course began five days before the window, so its bar is cut to the window
        // start and flagged openStart.
        val (early, cancelled) = rows[0].bars
        assertEquals(from to from.plusDays(1), early.from to early.to)
        assertTrue(early.openStart && !early.openEnd)
        // A cancelled course ends at the cancellation and is not drawn as running on.
        assertEquals(from.plusDays(5), cancelled.to)
        assertTrue(cancelled.cancelled && !cancelled.openEnd)
        val open = rows[1].bars.single()
        assertEquals(to, open.to)
        assertTrue(!open.openStart && open.openEnd)
        assertEquals(MedTimeline.PALETTE[1], rows[1].colorArgb)
        // A reversed window, with start after end, yields no rows.
        assertEquals(emptyList<Any>(), MedTimeline.rows(listOf(Course("А", from, null, "")), to, from))
    }

    @Test
    fun spansAndTicksFollowTheWindowLength() {
        val bar = MedTimeline.rows(listOf(Course("А", from.plusDays(2), from.plusDays(2), "")), from, to)[0].bars[0]
        // A one-day course on the third day covers 2/7 to 3/7: each of the seven days is a
        // seventh, and the bar spans its whole day.
        assertEquals(2.0 / 7..3.0 / 7, MedTimeline.span(bar, from, to))
        assertEquals(7, MedTimeline.ticks(from, to).size)
        assertEquals(ChartRange.MONTH, MedTimeline.rangeFor(8))
        assertEquals(ChartRange.YEAR, MedTimeline.rangeFor(200))
    }
}
