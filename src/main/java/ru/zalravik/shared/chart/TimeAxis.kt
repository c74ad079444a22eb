package ru.zalravik.shared.chart

import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Засечки и подписи оси времени для периода графика.
 *
 * У каждой засечки свой уровень: `major` — засечка с подписью,
 * иначе (`minor`) — засечка без подписи.
 */
object TimeAxis {

    val MONTHS = listOf(
        "янв", "фев", "мар", "апр", "май", "июн",
        "июл", "авг", "сен", "окт", "ноя", "дек",
    )

    /**
     * Day and month are zero-padded: 5 March gives "05.03".
     */
    private fun dayLabel(date: LocalDate): String =
        "%02d.%02d".format(date.dayOfMonth, date.monthValue)

    private fun monthLabel(date: LocalDate): String = MONTHS[date.monthValue - 1]

    fun ticks(from: LocalDate, to: LocalDate, range: ChartRange): List<AxisTick> {
        // A reversed period yields no ticks, while from equal to to still yields one.
        if (to.isBefore(from)) return emptyList()
        return when (range) {
            ChartRange.WEEK -> days(from, to)
            ChartRange.MONTH -> mondays(from, to)
            ChartRange.HALF_YEAR -> weeksByMonth(from, to)
            // Year ticks start on the 1st of from's month, so the first can precede from: from 15
            // March gives 1 March, 1 April, and so on.
            ChartRange.YEAR -> months(from, to)
        }
    }

    /** Неделя: каждый день, основной — первый и последний. */
    private fun days(from: LocalDate, to: LocalDate): List<AxisTick> {
        val dates = eachDay(from, to)
        // The list is built first because lastIndex needs it; a one-day period gives a single
        // major tick.
        return dates.mapIndexed { index, date ->
            val major = index == 0 || index == dates.lastIndex
            AxisTick(date, major, if (major) dayLabel(date) else null)
        }
    }

    /** Месяц: каждый день, основной — понедельник. */
    private fun mondays(from: LocalDate, to: LocalDate): List<AxisTick> =
        eachDay(from, to).map { date ->
            val major = date.dayOfWeek == DayOfWeek.MONDAY
            AxisTick(date, major, if (major) dayLabel(date) else null)
        }

    /** Полгода: каждая неделя от начала периода, основная — первая в новом месяце, подпись — название месяца. */
    private fun weeksByMonth(from: LocalDate, to: LocalDate): List<AxisTick> {
        // -1 matches no month, so the first week is always major and labelled.
        var previousMonth = -1
        return generateSequence(from) { it.plusWeeks(1) }
            .takeWhile { !it.isAfter(to) }
            .toList()
            .map { date ->
                val major = date.monthValue != previousMonth
                // This map keeps state, so it relies on weeks being visited in date order.
                if (major) previousMonth = date.monthValue
                AxisTick(date, major, if (major) monthLabel(date) else null)
            }
    }

    /** Год: первое число каждого месяца, все засечки основные. */
    private fun months(from: LocalDate, to: LocalDate): List<AxisTick> =
        generateSequence(from.withDayOfMonth(1)) { it.plusMonths(1) }
            .dropWhile { it.isBefore(from.withDayOfMonth(1)) }
            .takeWhile { !it.isAfter(to) }
            .map { AxisTick(it, true, monthLabel(it)) }
            .toList()

    private fun eachDay(from: LocalDate, to: LocalDate): List<LocalDate> =
        generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.toList()
}
