package com.zenranex.app.ui.dashboard

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.Charting
import java.time.LocalDate
import ru.zalravik.shared.Agg
import ru.zalravik.shared.DailyAssessment
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.ChartPoint
import ru.zalravik.shared.chart.ChartWindow
import ru.zalravik.shared.chart.Segments
import ru.zalravik.shared.chart.TileChart

/** Семь дней плитки от начала окна: бруски сегментов из записей каждого дня. */
fun weekOf(metric: MetricType, records: List<HealthRecord>, today: LocalDate): List<TileDay> {
    // Metrics without a segment plan get no tile days at all, not seven empty ones.
    if (Segments.planFor(metric) == null) return emptyList()
    // Records before the window start are dropped; days are counted from this start.
    val from = TileChart.window(today, 7).from
    val byDay = records
        .filter { Charting.toLocalDate(it.timestamp) >= from }
        .groupBy { Charting.toLocalDate(it.timestamp) }
    // Always seven days, including days without records (empty bricks and marks).
    return (0 until 7).map { i ->
        val day = from.plusDays(i.toLong())
        // Bricks follow record time within the day.
        val bricks = byDay[day].orEmpty()
            .sortedBy { it.timestamp }
            .flatMap { Segments.bricksOf(metric) { s -> it.valueAt(s) } }
        // Для метрик, отмечаемых по отсутствию длительности: категории записей,
        // из которых брусок не построен.
        val marked = if (DailyAssessment.markedByMissingDuration(metric))
            // One category per record that yields no brick, in time order; records with no
            // category value are skipped.
            byDay[day].orEmpty().sortedBy { it.timestamp }.mapNotNull { rec ->
                if (Segments.brickOf(metric, rec::valueAt) != null) null
                else Segments.planFor(metric)?.category?.let { rec.valueAt(it)?.toInt() }
            }
        else emptyList()
        TileDay(day, bricks.map { TileBrick(it.category, it.amount) }, marked)
    }
}

/**
 * Точки плитки за окно: значения выбранного слота по дням, агрегированные внутри дня
 * функцией [agg]; дни упорядочены по возрастанию.
 */
fun tilePoints(agg: Agg, records: List<HealthRecord>, slot: Int?, window: ChartWindow): List<ChartPoint> {
    // A null slot yields no points.
    val s = slot ?: return emptyList()
    return records
        .mapNotNull { r -> r.valueAt(s)?.let { Charting.toLocalDate(r.timestamp) to it } }
        .filter { !it.first.isBefore(window.from) && !it.first.isAfter(window.to) }
        .groupBy({ it.first }, { it.second })
        .toSortedMap()
        .map { (day, xs) ->
            val v = when (agg) {
                // For day values 2 and 3: SUM 5, LAST 3, COUNT 2, otherwise 2.5.
                Agg.SUM -> xs.sum()
                // Last in the order records were passed in, not by timestamp.
                Agg.LAST -> xs.last()
                Agg.COUNT -> xs.size.toDouble()
                else -> xs.average()
            }
            // The point always carries the raw value count, whatever the aggregation.
            ChartPoint(day, v, xs.size)
        }
}
