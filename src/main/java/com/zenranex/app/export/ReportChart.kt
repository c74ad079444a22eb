/*
 * Turns a date span and its samples into a ChartPlan of shapes laid out in 0..1 space, which a
 * renderer can then draw. plan counts the days inclusively, picks a time range and builds a window
 * that ends at `to` with forward navigation off, then hands the same inputs to bars or line. Both
 * paths place each day at the centre of its own slot through at(), and both share the tick list
 * from ticks(). Bars stack brick heights against an axis top taken from Axis.plan. Line builds its
 * own value axis from the data, the reference range and head room.
 */
package com.zenranex.app.export

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import ru.zalravik.shared.CategoryColors
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.References
import ru.zalravik.shared.Species
import ru.zalravik.shared.chart.Axis
import ru.zalravik.shared.chart.ChartData
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartSample
import ru.zalravik.shared.chart.ChartWindow
import ru.zalravik.shared.chart.MedTimeline
import ru.zalravik.shared.chart.Periods
import ru.zalravik.shared.chart.Segments
import ru.zalravik.shared.chart.TimeAxis

/**
 * Plans a PDF chart image. Bucketed amounts and category-coloured metrics (`Segments.coloredByCategory`) take the bar path; everything else
 * takes the line path.
 */
internal object ReportChart {
    /**
     * Plans a chart for the span, or an empty plan when the span ends before it starts. Zero measurements on the line path still plan the
     * time axis over empty space.
     */
    fun plan(metric: MetricType, samples: List<ChartSample>, from: LocalDate, to: LocalDate, species: Species): ChartPlan {
        // A one-day span, where from equals to, still plans normally with totalDays 1.
        if (to.isBefore(from)) return ChartPlan()
        // Both ends count, so a span from day 1 to day 7 gives 7.
        val totalDays = ChronoUnit.DAYS.between(from, to) + 1

        val range = MedTimeline.rangeFor(totalDays)
        val view = ChartWindow(from, to, Periods.title(from, to, to), canGoForward = false)

        val segments = Segments.of(metric, samples, view, range)
        // The bar path is taken whenever segments exist, and also for category-coloured metrics
        // even when there are no segments.
        if (segments.isEmpty() && !Segments.coloredByCategory(metric)) return line(metric, samples, view, range, totalDays, species)
        return bars(metric, samples, view, range, totalDays)
    }

    /**
     * Puts the date at the middle of its day slot: with totalDays 4, the first day maps to 0.5/4 =
     * 0.125 and the third day to 2.5/4 = 0.625.
     */
    private fun at(date: LocalDate, from: LocalDate, totalDays: Long): Double = (ChronoUnit.DAYS.between(from, date) + 0.5) / totalDays

    private fun ticks(view: ChartWindow, range: ChartRange, totalDays: Long): List<PlanTick> =
        TimeAxis.ticks(view.from, view.to, range).map { PlanTick(at(it.date, view.from, totalDays), it.major, it.label) }

    /** Extra room above and below the line path's value range, as a fraction of that range. */
    private const val HEAD_ROOM = 0.08

    /** Fraction of one day's slot that a bar fills. */
    private const val BRICK_WIDTH = 0.7

    private fun bars(metric: MetricType, samples: List<ChartSample>, view: ChartWindow, range: ChartRange, totalDays: Long): ChartPlan {
        val segments = Segments.of(metric, samples, view, range)

        // With no segments, highest falls back to 0.0.
        val axis = Axis.plan(highest = segments.maxOfOrNull { it.total } ?: 0.0, wholeOnly = Segments.countsEpisodes(metric))
        val palette = CategoryColors.forMetric(metric, dark = false)
        // A bar's width is a share of the whole chart: over 10 days, 0.7/10 = 0.07.
        val brickWidth = BRICK_WIDTH / totalDays

        val bricks = mutableListOf<PlanBrick>()
        segments.forEach { segment ->
            val x = at(segment.span.start, view.from, totalDays)
            // Bricks stack upward from the baseline: with axis.top 10 and amounts 4 then 3, they
            // span 0..0.4 and 0.4..0.7.
            var bottom = 0.0
            segment.bricks.forEach { brick ->
                val top = (bottom + brick.amount / axis.top).coerceAtMost(1.0)
                // Categories count from 1, so category 1 uses palette index 0; a missing palette
                // entry falls back to the metric colour.
                val colour = palette.getOrNull(brick.category - 1) ?: metric.colorArgb
                // Centres the brick on the day's x position.
                bricks += PlanBrick(x - brickWidth / 2, brickWidth, bottom, top, colour, brick.category)
                bottom += brick.amount / axis.top
            }
        }

        val decimals = Axis.labelDecimals(axis.top, metric.decimalsFor(metric.primaryField), axis.divisions)
        // There are divisions + 1 lines, from 0 up to axis.top inclusive.
        val gridlines = (0..axis.divisions).map { step ->
            val fraction = step.toDouble() / axis.divisions
            PlanGrid(fraction, ChartData.format(axis.top * fraction, decimals))
        }
        // One marker per assessed day, pinned just above the baseline.
        val points = Segments.assessments(metric, samples, view, range).map { (date, _) -> PlanPoint(at(date, view.from, totalDays), y = 0.02) }

        return ChartPlan(
            bricks = bricks,
            marks = points,
            grid = gridlines,
            ticks = ticks(view, range, totalDays),
            legend = if (!Segments.coloredByCategory(metric)) {
                emptyList()
            } else {
                val labels = Segments.labelsFor(metric)
                // The legend lists only categories that actually appear among the bricks, in
                // ascending order, and skips any without a label.
                bricks.map { it.category }.distinct().sorted()
                    .mapNotNull { category -> labels.getOrNull(category - 1)?.let { PlanLegend(category, it, palette.getOrNull(category - 1) ?: metric.colorArgb) } }
            },
        )
    }

    private fun line(metric: MetricType, samples: List<ChartSample>, view: ChartWindow, range: ChartRange, totalDays: Long, species: Species): ChartPlan {
        val series = ChartData.series(metric, samples, range, view)
        if (series.isEmpty()) return ChartPlan(ticks = ticks(view, range, totalDays))

        val reference = References.rangeOf(metric, species)
        val allPoints = series.flatMap { it.points }
        var min = allPoints.minOf { it.min }
        var max = allPoints.maxOf { it.max }

        // Widen the axis to take in the reference range, using the watch bounds where they exist.
        if (reference != null) {
            // The watch bounds take priority over low/high where present, so the axis reaches the
            // wider of the two.
            min = minOf(min, reference.watchLow ?: reference.low)
            max = maxOf(max, reference.watchHigh ?: reference.high)
        }
        // A flat series still needs a non-zero span.
        if (min == max) {
            min -= 1.0
            max += 1.0
        }
        // With min 4 and max 6, head room is 0.16, so axisMin is 3.84 and axisSpan is 2.32.
        val headRoom = (max - min) * HEAD_ROOM
        val axisMin = min - headRoom
        val axisSpan = max + headRoom - axisMin

        val plotted = series.map { member ->
            val refRange = References.rangeFor(metric, member.slot, species)
            PlanLine(
                label = member.label,
                colorArgb = if (member.colorArgb != 0L) member.colorArgb else metric.colorArgb,
                points = member.points.map { PlanPoint(at(it.date, view.from, totalDays), (it.value - axisMin) / axisSpan, refRange?.severityOf(it.value) ?: 0) },
            )
        }

        val decimals = metric.decimalsFor(metric.primaryField)
        // With GRID_LINES 3 this draws four lines at 0, 1/3, 2/3 and 1, each labelled with its
        // fraction mapped back to a value.
        val gridlines = (0..GRID_LINES).map { step ->
            val fraction = step.toDouble() / GRID_LINES
            PlanGrid(fraction, ChartData.format(axisSpan * fraction + axisMin, decimals))
        }

        return ChartPlan(
            lines = plotted,
            grid = gridlines,
            ticks = ticks(view, range, totalDays),
            band = reference?.let { PlanBand((it.low - axisMin) / axisSpan, (it.high - axisMin) / axisSpan) },
        )
    }

    private const val GRID_LINES = 3
}
