package com.zenranex.app.domain.chart

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.Charting

import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartWindow

/**
 * Корзины по датам, общие для графиков. Все графики режут историю
 * одним и тем же [BucketSpan].
 */
object Buckets {

    /** Сколько дней закрывает одна колонка для каждого окна. */
    fun days(range: ChartRange): Int = when (range) {
        ChartRange.WEEK -> 1
        ChartRange.MONTH -> 1
        ChartRange.HALF_YEAR -> 7
        ChartRange.YEAR -> 14
    }

    /**
     * Разрезает окно на корзины по [days] дней.
     *
     * Шаг одинаков на все окно, без подгонки под кратность: колонки идут
     * ровно столько раз, сколько влезает, последняя может быть неполной
     * и закрывает остаток окна до [ChartWindow.to].
     */
    fun spans(window: ChartWindow, range: ChartRange): List<BucketSpan> {
        val step = days(range).toLong()
        val result = mutableListOf<BucketSpan>()
        var start = window.from
        // A window whose from is after to yields no spans; a one-day window yields one.
        while (!start.isAfter(window.to)) {
            // Both ends are inclusive, so a 14-day step from the 1st ends on the 14th; the last
            // span is cut short at window.to.
            val end = minOf(start.plusDays(step - 1), window.to)
            result.add(BucketSpan(start, end))
            start = start.plusDays(step)
        }
        return result
    }

    /** Записи, попавшие в корзину по дате. */
    fun recordsIn(records: List<HealthRecord>, span: BucketSpan): List<HealthRecord> =
        records.filter { r ->
            val day = Charting.toLocalDate(r.timestamp)
            // Both span ends count, so a record dated span.end lands in this span.
            !day.isBefore(span.start) && !day.isAfter(span.end)
        }
}
