package ru.zalravik.shared.chart

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Логика таймлайна курсов.
 *
 * По списку курсов строит строки (препарат → полосы), обрезает их под окно [from]..[to],
 * считает позиции полос в долях шкалы и отметки времени (TimeAxis).
 */
object MedTimeline {

    /**
     * Палитра строк таймлайна: светлая и тёмная — в паре, цвет выбирается по индексу строки.
     */
    val PALETTE = listOf(
        0xFF2F6FC4L, 0xFF3F7A3AL, 0xFF8A5730L, 0xFF6C46B0L,
        0xFF3C7387L, 0xFFC0272DL, 0xFF8A6A12L, 0xFF128A78L,
    )

    /**
     * Same length and order as PALETTE, so one row index picks a matching light/dark pair.
     */
    val PALETTE_DARK = listOf(
        0xFF5B9BF0L, 0xFF8FC98AL, 0xFFC98A5EL, 0xFFA98BFFL,
        0xFF9BC5D6L, 0xFFF2555AL, 0xFFD9A441L, 0xFF4FBFA8L,
    )

    fun palette(dark: Boolean): List<Long> = if (dark) PALETTE_DARK else PALETTE

    /**
     * Строит строки таймлайна из курсов, ограничив их окном [from]..[to].
     * Курс вне окна отбрасывается; открытый курс (to=null) тянется до [to].
     * Интервалы одного препарата группируются в строку по имени и сортируются по началу.
     */
    fun rows(courses: List<Course>, from: LocalDate, to: LocalDate): List<TimelineRow> {
        // A reversed window yields no rows instead of bars with negative length.
        if (to.isBefore(from)) return emptyList()
        // Courses outside the window drop out here, so row colors index only the visible drugs.
        val clipped = courses.mapNotNull { clip(it, from, to) }
        // одна строка на препарат, строки — в порядке старта, затем по имени.
        return clipped
            .groupBy({ it.first }, { it.second })
            .map { (name, intervals) -> name to intervals.sortedBy { it.from } }
            .sortedWith(compareBy({ it.second.first().from }, { it.first }))
            .mapIndexed { i, (name, intervals) ->
                TimelineRow(name, PALETTE[i % PALETTE.size], PALETTE_DARK[i % PALETTE_DARK.size], intervals)
            }
    }

    /** Обрезает курс под окно; null — если пересечения нет. Имя нужно для группировки. */
    private fun clip(course: Course, from: LocalDate, to: LocalDate): Pair<String, TimelineBar>? {
        val rawEnd = course.to ?: to
        val end = course.cancelledAt?.let { minOf(rawEnd, it) } ?: rawEnd
        if (course.from.isAfter(to) || end.isBefore(from)) return null
        val start = maxOf(course.from, from)
        val realEnd = minOf(end, to)
        // Catches a cancellation dated before the course start.
        if (realEnd.isBefore(start)) return null
        // A cancelled bar is never marked open at the end, since it ends at the cancellation.
        return course.name to TimelineBar(
            from = start,
            to = realEnd,
            doseText = course.doseText,
            critical = course.critical,
            takenCount = course.takenCount,
            openStart = course.from.isBefore(from),
            openEnd = course.cancelledAt == null && (course.to == null || course.to.isAfter(to)),
            cancelled = course.cancelledAt != null,
        )
    }

    /**
     * Позиция полосы на линейной шкале [from]..[to]: (left, right) в долях 0..1.
     * right = конец включительно → +1 день.
     */
    fun span(bar: TimelineBar, from: LocalDate, to: LocalDate): ClosedFloatingPointRange<Double> {
        // Both ends count: for 1..7 Jan, total is 7, and a bar on 3 Jan spans 2/7..3/7.
        val total = ChronoUnit.DAYS.between(from, to) + 1
        if (total <= 0) return 0.0..0.0
        val left = ChronoUnit.DAYS.between(from, bar.from).toDouble() / total
        val right = (ChronoUnit.DAYS.between(from, bar.to) + 1).toDouble() / total
        // Clamped so bars partly outside the window stay within 0..1.
        return left.coerceIn(0.0, 1.0)..right.coerceIn(0.0, 1.0)
    }

    /** Подбирает пресет отметок по длине окна в днях. */
    fun rangeFor(days: Long): ChartRange = when {
        days <= ChartRange.WEEK.days -> ChartRange.WEEK
        days <= ChartRange.MONTH.days -> ChartRange.MONTH
        days <= ChartRange.HALF_YEAR.days -> ChartRange.HALF_YEAR
        else -> ChartRange.YEAR
    }

    /** Отметки времени под окно (TimeAxis), по длине окна. */
    fun ticks(from: LocalDate, to: LocalDate): List<AxisTick> {
        // The +1 matches span(): 1..8 Jan is 8 days and gets MONTH ticks, not WEEK.
        val range = rangeFor(ChronoUnit.DAYS.between(from, to) + 1)
        return TimeAxis.ticks(from, to, range)
    }
}
