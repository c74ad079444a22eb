package ru.zalravik.shared.chart

import java.time.LocalDate
import java.util.Locale
import ru.zalravik.shared.Agg
import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricType

/**
 * Превращает сырые замеры в ряды точек для графика и считает статистику.
 */
object ChartData {

    /** Локаль для печати чисел в [format]. */
    private val RU: Locale = Locale.forLanguageTag("ru")

    // Палитра доп. рядов i≥1 (ряд 0 берёт цвет метрики, поэтому элемент 0 не используется).
    val DEFAULT_PALETTE: List<Long> = listOf(
        0L,
        0xFF7A5AC4,
        0xFF2F7FB5,
    )

    /**
     * Построить ряды графика для [metric] по замерам [samples].
     * Ряды идут в порядке полей метрики со слотами 1..3; пустые серии (метрика не пишет это поле в окне) выкинуты.
     */
    fun series(
        metric: MetricType,
        samples: List<ChartSample>,
        range: ChartRange,
        window: ChartWindow,
        palette: List<Long> = DEFAULT_PALETTE,
    ): List<ChartSeries> {
        val inWindow = inWindow(samples, window)
        val fields = FieldSplit.ownFields(metric).filter { it.slot in 1..3 }
        if (fields.isEmpty()) return emptyList()

        // Index i counts every field, including ones later dropped as empty, so palette colours
        // stay tied to field position.
        return fields.mapIndexedNotNull { i, field ->
            val points = inWindow
                .mapNotNull { s -> s.valueAt(field.slot)?.let { bucketStart(s.date, range.bucket) to it } }
                .groupBy({ it.first }, { it.second })
                .entries
                .sortedBy { it.key }
                .map { (date, vals) ->
                    ChartPoint(date, aggregate(vals, metric.agg), vals.size, min = vals.min(), max = vals.max())
                }
            if (points.isEmpty()) null
            else ChartSeries(
                label = if (fields.size == 1) metric.title else field.label,
                colorArgb = if (i == 0) metric.colorArgb else palette.getOrNull(i) ?: metric.colorArgb,
                points = points,
                slot = field.slot,
            )
        }
    }

    /** Статистика основного поля: min / max / avg / last / сумма. Нет основного поля — все null, count=0. */
    fun stats(metric: MetricType, samples: List<ChartSample>, window: ChartWindow): MetricStats {
        val primary = metric.primaryField ?: return MetricStats(
            min = null, max = null, avg = null, last = null, total = null, count = 0,
        )
        val slot = primary.slot

        val inWindow = inWindow(samples, window).sortedBy { it.date }
        val values = inWindow.mapNotNull { it.valueAt(slot) }
        // count counts every in-window sample, even those without a value in this slot.
        if (values.isEmpty()) return MetricStats(null, null, null, null, null, inWindow.size)

        val min = values.min()
        val max = values.max()
        val avg = values.average()
        // The date sort is stable, so samples on the same date keep their input order.
        val last = inWindow.lastOrNull { it.valueAt(slot) != null }?.valueAt(slot)
        val total = values.sum()
        return MetricStats(min, max, avg, last, total, inWindow.size)
    }

    /** Замеры, попавшие в окно, включая обе его границы. */
    fun inWindow(samples: List<ChartSample>, window: ChartWindow): List<ChartSample> {
        return samples.filter { !it.date.isBefore(window.from) && !it.date.isAfter(window.to) }
    }

    /** Начало bucket'а, в который попадает дата. */
    fun bucketStart(date: LocalDate, bucket: Bucket): LocalDate {
        return when (bucket) {
            Bucket.DAY -> date
            Bucket.WEEK -> {
                // Неделя начинается с понедельника
                val daysFromMonday = date.dayOfWeek.value - 1 // DayOfWeek.MONDAY=1..SUNDAY=7
                date.minusDays(daysFromMonday.toLong())
            }
            Bucket.MONTH -> date.withDayOfMonth(1)
        }
    }

    private fun aggregate(values: List<Double>, agg: Agg): Double {
        return when (agg) {
            Agg.AVG -> values.average()
            Agg.SUM -> values.sum()
            // Within a bucket, values keep the order of samples, not date order.
            Agg.LAST -> values.last()
            Agg.COUNT -> values.size.toDouble()
        }
    }

    /**
     * Число с [decimals] дробными знаками в локали [RU]; null печатается как «—».
     */
    fun format(value: Double?, decimals: Int): String {
        if (value == null) return "—"
        return if (decimals == 0) {
            // Без дробных знаков печатается целая часть, дробь отбрасывается.
            value.toLong().toString()
        } else {
            // Example: 1.5 with 1 decimal prints with a comma separator, as 1,5.
            String.format(RU, "%." + decimals + "f", value)
        }
    }
}
