package ru.zalravik.shared.chart

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricType

/**
 * Окно и подписи компактного графика на плитке метрики.
 *
 * Чистый слой (не Android): общие правила, а не копии условий в местах рисования.
 */
object TileChart {

    /** Метрика ведётся парой: у неё есть компаньоны или хозяин. */
    fun isPaired(metric: MetricType): Boolean =
        FieldSplit.companionsOf(metric).isNotEmpty() || FieldSplit.hostOf(metric) != null

    const val COMPACT_DAYS = 7
    const val WIDE_DAYS = 30

    /** Окно из [days] дней, заканчивающееся днём [today]. */
    fun window(today: LocalDate, days: Int): ChartWindow =
        ChartWindow(today.minusDays((days - 1).toLong()), today, "", false)

    /**
     * Both ranges map to one-day buckets in Segments.daysPerBucket.
     */
    fun rangeOf(days: Int): ChartRange =
        if (days > COMPACT_DAYS) ChartRange.MONTH else ChartRange.WEEK

    /** Все дни окна по порядку. */
    fun dates(window: ChartWindow): List<LocalDate> {
        val span = ChronoUnit.DAYS
            .between(window.from, window.to).toInt()
        // Inclusive of both ends, so there are span + 1 dates.
        return (0..span).map { window.from.plusDays(it.toLong()) }
    }

    /**
     * Какие дни подписывать. Края подписываются всегда; из отмеченных дней добавляются
     * равномерно выбранные, не ближе одного дня к уже подписанным, пока хватает [capacity].
     */
    fun labelDays(
        days: List<LocalDate>,
        marked: Collection<LocalDate>,
        capacity: Int,
    ): List<LocalDate> {
        if (days.isEmpty()) return emptyList()
        if (days.size == 1) return days
        // The edges are always labelled, and the sorted set keeps the result in axis order.
        val shown = sortedSetOf(0, days.lastIndex)
        if (days.size > 2 && capacity > 2) {
            val slotOf = days.withIndex().associate { (i, day) -> day to i }
            val anchorable = marked.mapNotNull { slotOf[it] }.distinct().sorted()
                .filter { anchor -> shown.none { abs(it - anchor) < 2 } }
            // capacity includes the two edges.
            for (day in spread(anchorable, capacity - shown.size)) {
                // A pick next to an earlier one is skipped, so fewer labels than capacity may
                // result.
                if (shown.any { abs(it - day) < 2 }) continue
                shown.add(day)
            }
        }
        return shown.map { days[it] }
    }

    private fun <T> spread(items: List<T>, count: Int): List<T> {
        if (count <= 0) return emptyList()
        if (items.size <= count) return items
        // The picks include the first and last items: 10 items with count 4 give indices 0, 3, 6
        // and 9.
        return (0 until count).map { i -> items[i * (items.size - 1) / maxOf(count - 1, 1)] }
    }

    /** Окно метрики: широкая без пары — 30 дней, остальное неделя. */
    fun days(wide: Boolean, paired: Boolean): Int =
        if (wide && !paired) WIDE_DAYS else COMPACT_DAYS
}
