package com.zenranex.app.export

/**
 * Plain-data description of one chart: series lines, floating bars, point
 * marks, value grid lines, axis ticks, an optional value band and legend entries.
 *
 * When [isEmpty] is true there is nothing to plot.
 */
data class ChartPlan(
    /** Polyline series. */
    val lines: List<PlanLine> = emptyList(),
    /** Floating bar segments (bottom..top). */
    val bricks: List<PlanBrick> = emptyList(),
    /** Point marks. */
    val marks: List<PlanPoint> = emptyList(),
    /** Value gridlines with their labels. */
    val grid: List<PlanGrid> = emptyList(),
    /** Axis ticks. */
    val ticks: List<PlanTick> = emptyList(),
    /** Optional value band (plain low/high bounds). */
    val band: PlanBand? = null,
    /** Legend entries. */
    val legend: List<PlanLegend> = emptyList()
) {
    /**
     * Only lines, bricks and marks count here; a plan holding just grid, ticks, band or legend is
     * still empty. A line with zero points makes it non-empty.
     */
    val isEmpty: Boolean get() = lines.isEmpty() && bricks.isEmpty() && marks.isEmpty()
}
