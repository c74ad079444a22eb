package ru.zalravik.shared.chart

import java.time.LocalDate

/**
 * Единый расчёт границ отчётных периодов.
 */
object Periods {

    /** Предельное число шагов назад — страховка на случай бесконечного поиска начала истории. */
    private const val MAX_STEPS = 600

    /** Окно, стоящее [back] шагов до текущего периода. */
    fun window(range: ChartRange, back: Int, today: LocalDate = LocalDate.now()): ChartWindow {
        val n = back.coerceAtLeast(0).toLong()
        val (from, to) = when (range) {
            // Скользящие окна от текущей даты.
            ChartRange.WEEK -> today.minusWeeks(n).let { it.minusDays(6) to it }
            // Steps back in whole MONTH.days blocks rather than calendar months, so consecutive
            // windows tile without gaps.
            ChartRange.MONTH -> today.minusDays(ChartRange.MONTH.days * n)
                .let { it.minusDays(ChartRange.MONTH.days - 1) to it }
            // Полугодие — шесть целых месяцев, заканчивая месяцем сдвинутой даты.
            ChartRange.HALF_YEAR -> today.minusMonths(6 * n).withDayOfMonth(1)
                .let { it.minusMonths(5) to it.plusMonths(1).minusDays(1) }
            // Год — целый календарный год, листается по годам.
            ChartRange.YEAR -> today.minusYears(n).year.let { LocalDate.of(it, 1, 1) to LocalDate.of(it, 12, 31) }
        }
        // The last flag is true only for windows shifted into the past.
        return ChartWindow(from, to, label(range, from, to, today), n > 0)
    }

    /**
     * На сколько окон НАЗАД [range] уходит к дате [target] — обратная операция к [window].
     * Возвращает 0, если [target] лежит в текущем окне или впереди.
     */
    fun stepsBackFor(range: ChartRange, target: LocalDate, today: LocalDate = LocalDate.now()): Int {
        if (!target.isBefore(today)) return 0
        // Сдвигаемся на окно назад, пока оно ещё начинается ПОЗЖЕ [target] — тогда target уже внутри.
        for (steps in 0 until MAX_STEPS) if (!target.isBefore(window(range, steps, today).from)) return steps
        // Targets older than MAX_STEPS windows are clamped to MAX_STEPS.
        return MAX_STEPS
    }

    // Короткие формы месяцев для подписей.
    private val SHORT = listOf("янв", "фев", "мар", "апр", "мая", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

    /** Подпись окна; год дописывается, только если он не текущий. */
    private fun label(range: ChartRange, from: LocalDate, to: LocalDate, today: LocalDate): String {
        // Only the end date's year decides the suffix, so a window crossing New Year shows at most
        // the later year.
        val yearPart = if (to.year != today.year) " ${to.year}" else ""
        return when (range) {
            ChartRange.WEEK, ChartRange.MONTH -> days(from, to, yearPart)
            // Полугодие: «янв — июн» по крайним месяцам окна.
            ChartRange.HALF_YEAR -> "${SHORT[from.monthValue - 1]} — ${SHORT[to.monthValue - 1]}$yearPart"
            ChartRange.YEAR -> to.year.toString()
        }
    }

    /** Заголовок произвольного диапазона: «12 дек 2025 — 5 янв 2026» или «12–26 янв». */
    fun title(from: LocalDate, to: LocalDate, today: LocalDate = LocalDate.now()): String = when {
        // Across different years both years are always written, even the current one.
        from.year != to.year -> "${from.dayOfMonth} ${SHORT[from.monthValue - 1]} ${from.year} — " +
                "${to.dayOfMonth} ${SHORT[to.monthValue - 1]} ${to.year}"
        // Внутри одного года: «12–26 янв» или «28 янв — 3 фев».
        else -> days(from, to, if (to.year != today.year) " ${to.year}" else "")
    }

    private fun days(from: LocalDate, to: LocalDate, yearPart: String): String =
        if (from.month == to.month) "${from.dayOfMonth}–${to.dayOfMonth} ${SHORT[to.monthValue - 1]}$yearPart"
        else "${from.dayOfMonth} ${SHORT[from.monthValue - 1]} — ${to.dayOfMonth} ${SHORT[to.monthValue - 1]}$yearPart"

}
