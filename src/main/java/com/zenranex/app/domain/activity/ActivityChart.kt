package com.zenranex.app.domain.activity

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.Charting
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.Axis
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartWindow

/**
 * Сборка данных графика активности.
 *
 * Записи [MetricType.ACTIVITY], попавшие в окно графика, суммируются по
 * бакетам. Поле `value3` уровень интенсивности 1..5, `value1` минуты,
 * `value2` километры.
 */
object ActivityChart {

    const val LEVELS = 5

    /** Сколько дней объединять в один бакет. */
    fun bucketDays(range: ChartRange): Int = when (range) {
        ChartRange.WEEK, ChartRange.MONTH -> 1
        ChartRange.HALF_YEAR -> 7
        ChartRange.YEAR -> 14
    }

    /** Собирает бакеты активности на [window], суммируя записи [records] по уровням. */
    fun build(records: List<HealthRecord>, window: ChartWindow, range: ChartRange): List<ActivityBucket> {
        val step = bucketDays(range).toLong()
        val out = ArrayList<ActivityBucket>()
        var start = window.from
        while (!start.isAfter(window.to)) {
            // The last bucket is cut at window.to and can be shorter than step. A 30-day window
            // with step 7 ends with a 2-day bucket.
            val end = minOf(start.plusDays(step - 1), window.to)
            // Both bounds are inclusive. Each bucket rescans every record, so the cost is buckets
            // times records.
            val inBucket = records.filter { val d = Charting.toLocalDate(it.timestamp); !d.isBefore(start) && !d.isAfter(end) }
            val byLevel = HashMap<Int, Double>()
            var distance = 0.0
            for (record in inBucket) {
                // Запись без уровня или с уровнем вне 1..LEVELS идёт в UNRATED.
                // Несколько записей одного уровня в бакете складываются.
                val level = record.value3?.toInt()?.takeIf { it in 1..LEVELS }
                    ?: UNRATED
                // A null minutes value adds 0 but still creates the level key. levelsPresent later
                // drops it as zero.
                byLevel[level] = (byLevel[level] ?: 0.0) + (record.value1 ?: 0.0)
                distance += record.value2 ?: 0.0
            }
            // Buckets without records are still emitted, so the list covers the window with no
            // gaps. The list is empty only when from is after to.
            out += ActivityBucket(start, end, distance, byLevel)
            start = start.plusDays(step)
        }
        return out
    }

    /**
     * Уровень «без оценки» у [ActivityBucket.minutesByIntensity]: записи без
     * уровня интенсивности тоже попадают на диаграмму.
     */
    const val UNRATED = 0

    /** Есть ли в окне бакеты с дистанцией. */
    fun hasDistance(buckets: List<ActivityBucket>): Boolean = buckets.any { it.distanceKm > 0.0 }

    /** Какие уровни активности встречаются в окне, по возрастанию, без нулей. */
    fun levelsPresent(buckets: List<ActivityBucket>): List<Int> =
        buckets.flatMap { it.minutesByIntensity.entries }
            .filter { it.value > 0.0 }
            .map { it.key }
            .distinct()
            .sorted()

    /**
     * Подпись уровня: текстовая шкала из описания метрики, либо номер, когда её
     * нет, либо «Не оценено» для уровня [UNRATED].
     */
    fun levelLabel(level: Int): String {
        if (level == UNRATED) return "Не оценено"
        // Поле интенсивности у метрики активности лежит в слоте 3.
        val labels = MetricType.ACTIVITY.fields.first { it.slot == 3 }.scaleLabels
        // Level 1 maps to index 0. Levels past the end of the scale fall back to their number.
        return labels.getOrNull(level - 1) ?: level.toString()
    }

    /** Верх оси графика через [Axis.nice]. */
    fun niceCeil(value: Double): Double = Axis.nice(value)

    /** Верх оси счётных величин через [Axis.countTop]. */
    fun countCeil(value: Double): Double = Axis.countTop(value)

    /**
     * Нужно ли показывать дистанцию в метрах: когда наибольшая дистанция
     * бакета меньше километра или бакетов нет. Решается один раз на всё окно.
     */
    fun distanceInMetres(buckets: List<ActivityBucket>): Boolean =
        (buckets.maxOfOrNull { it.distanceKm } ?: 0.0) < 1.0
}
