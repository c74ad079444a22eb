/*
 * Calls ReportChart.plan directly on a fixed seven-day span and checks the plan's coordinates as
 * fractions. X runs along the span and y along the axis. Each test gives one metric and a few
 * samples, and checks the empty plan of a reversed span, flat-line widening, reference marking, or
 * bricks of a category metric.
 */
package com.zenranex.app.export

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species
import ru.zalravik.shared.chart.ChartSample

/** How a report chart is planned: its span, axis, reference band, severities and bars. */
class ReportChartTest {

    private val from = LocalDate.of(2025, 3, 1)
    private val to = LocalDate.of(2025, 3, 7)

    @Test
    fun reversedSpanPlansNothing() {
        // With from and to swapped, the result equals a default ChartPlan.
        assertEquals(ChartPlan(), ReportChart.plan(MetricType.WEIGHT, listOf(ChartSample(from, 5.0)), to, from, Species.DOG))
    }

    @Test
    fun flatLineIsWidenedAroundItsValueAndSitsInItsDaySlot() {
        // One value of 5 is widened to 4..6. 8 % of that width of 2 is 0.16, giving 3.84..6.16,
        // which three steps of about 0.773 divide into the four labels.
        val plan = ReportChart.plan(MetricType.WEIGHT, listOf(ChartSample(from, 5.0)), from, to, Species.DOG)
        val point = plan.lines.single().points.single()
        // The sample falls on the first of seven day slots and is placed at its middle.
        assertEquals(0.5 / 7, point.x, 1e-9)
        assertEquals(0.5, point.y, 1e-9)
        // 4..6 plus 8 % head room each way, four grid lines.
        assertEquals(listOf("3,84", "4,61", "5,39", "6,16"), plan.grid.map { it.label })
    }

    @Test
    fun valuesOutsideTheReferenceAreMarkedAndTheBandIsDrawn() {
        val samples = listOf(ChartSample(from, 38.5), ChartSample(from.plusDays(3), 41.0))
        val plan = ReportChart.plan(MetricType.TEMPERATURE, samples, from, to, Species.DOG)
        // 38.5 lies inside the dog's reference and gets level 0, while 41.0 lies outside it.
        val (normal, fever) = plan.lines.single().points
        assertEquals(0, normal.level)
        assertTrue(fever.level > 0)
        val band = plan.band!!
        assertTrue(band.low in 0.0..1.0 && band.high in band.low..1.0)
    }

    @Test
    fun categoryMetricStacksBricksWithALegendOfItsCategories() {
        // Stool consistency 3 ("Норма") twice and 1 ("Жидкий") once on one day.
        val samples = listOf(ChartSample(from, 3.0), ChartSample(from, 3.0), ChartSample(from, 1.0))
        val plan = ReportChart.plan(MetricType.STOOL, samples, from, to, Species.DOG)
        assertTrue(plan.lines.isEmpty())
        // Bricks take the place of a line, and each has top above bottom.
        assertTrue(plan.bricks.isNotEmpty() && plan.bricks.all { it.top > it.bottom })
        // The legend lists each category in use once, in sorted order.
        assertEquals(plan.bricks.map { it.category }.distinct().sorted(), plan.legend.map { it.category })
        assertTrue(plan.bricks.all { it.top <= 1.0 })
    }
}
