package com.zenranex.app.shared

import com.zenranex.app.domain.chart.SegmentedChart
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.Brick
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartSample
import ru.zalravik.shared.chart.ChartWindow
import ru.zalravik.shared.chart.Segments

/** How records become the bricks of the metric charts and tiles (J7, J12). */
class SegmentsTest {
    private val day = LocalDate.of(2024, 3, 4)
    private val week = ChartWindow(day, day.plusDays(6), "", false)

    @Test
    fun urineIsWeighedByVolumeAndSplitIntoCases() {
        // Three trips of "много" weigh twice each and become three equal bricks of "как прошло" 2.
        val bricks = Segments.bricksOf(MetricType.URINE) { mapOf(1 to 4.0, 2 to 3.0, 3 to 2.0)[it] }
        assertEquals(List(3) { Brick(2, 2.0) }, bricks)
        // One trip of drops without a manner: a quarter, unspecified.
        assertEquals(listOf(Brick(Segments.UNSPECIFIED, 0.25)), Segments.bricksOf(MetricType.URINE) { mapOf(1 to 1.0)[it] })
        assertFalse(Segments.countsEpisodes(MetricType.URINE))
        assertTrue(Segments.countsEpisodes(MetricType.VOMIT))
    }

    @Test
    fun aSymptomStripRatesItsMildestLevelsAsNormal() {
        val intensity = MetricType.SYMPTOM.fields.first { it.slot == 1 }
        assertEquals(listOf(0, 0, 0, 1, 2, 2), (0..5).map { SegmentedChart.severity(intensity, it) })
    }

    @Test
    fun vomitWithBloodFlagsItsDayOnly() {
        val samples = listOf(
            ChartSample(day, value1 = 7.0),
            ChartSample(day.plusDays(1), value1 = 1.0, value3 = 2.0),
        )
        val buckets = Segments.of(MetricType.VOMIT, samples, week, ChartRange.WEEK)
        assertEquals(7, buckets.size)
        assertEquals(listOf(true, false), buckets.take(2).map { it.flagged })
        assertEquals(listOf(1.0, 2.0, 0.0), buckets.take(3).map { it.total })
        assertEquals(2, buckets[1].bricks.size)
    }

    @Test
    fun untimedActivityMarksTheDayWithItsRating() {
        val samples = listOf(
            ChartSample(day, value1 = 30.0, value3 = 4.0),
            ChartSample(day.plusDays(2), value3 = 2.0),
        )
        assertEquals(mapOf(day.plusDays(2) to 2), Segments.assessments(MetricType.ACTIVITY, samples, week, ChartRange.WEEK))
        // The timed walk gives a brick of its minutes at its rating; the untimed one none.
        assertEquals(listOf(Brick(4, 30.0)), Segments.bricksOf(MetricType.ACTIVITY) { samples[0].valueAt(it) })
        assertEquals(emptyList<Brick>(), Segments.bricksOf(MetricType.ACTIVITY) { samples[1].valueAt(it) })
    }
}
