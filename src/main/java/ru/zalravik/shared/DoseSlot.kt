package ru.zalravik.shared

/**
 * Время суток приёма.
 *
 * Точные слоты привязаны к конкретному часу, гибкие задают окно внутри дня.
 */
enum class DoseSlot(val title: String, val lower: String) {
    // точные
    MORNING("Утро", "утро"),
    MIDDAY("День", "день"),
    EVENING("Вечер", "вечер"),
    NIGHT("Ночь", "ночь"),
    // гибкие
    ANYTIME("В течение дня", "в течение дня"),
    FORENOON("Первая половина дня", "первую половину дня"),
    AFTERNOON("Вторая половина дня", "вторую половину дня");

    /** Час приёма по умолчанию; по нему же упорядочиваются слоты. */
    val defaultHour: Int
        get() = when (this) {
            MORNING -> 9
            MIDDAY -> 15
            EVENING -> 21
            NIGHT -> 23
            ANYTIME -> 12
            FORENOON -> 10
            AFTERNOON -> 18
        }

    val flexible: Boolean get() = this == ANYTIME || this == FORENOON || this == AFTERNOON

    /** Окно в часах от начала дня; у точных слотов оно сводится к [defaultHour]. */
    val windowHours: IntRange
        get() = when (this) {
            ANYTIME -> 0..24
            // FORENOON ends and AFTERNOON starts at 14. DoseWindow treats the end as exclusive, so
            // 14:00 belongs to AFTERNOON.
            FORENOON -> 0..14
            AFTERNOON -> 14..24
            else -> defaultHour..defaultHour
        }

    companion object {
        /**
         * Default hours are all distinct, so the order is MORNING 9, FORENOON 10, ANYTIME 12,
         * MIDDAY 15, AFTERNOON 18, EVENING 21, NIGHT 23.
         */
        private val byTime: Comparator<DoseSlot> = compareBy({ it.defaultHour }, { it.ordinal })

        /** Разбор строки через запятую; неизвестные имена молча выкидываем. */
        fun parse(csv: String): List<DoseSlot> = csv.split(',')
            .mapNotNull { token -> entries.firstOrNull { it.name == token.trim() } }
            .distinct()
            .sortedWith(byTime)

        /**
         * Same dedup and order as parse, so join then parse gives back the set sorted.
         */
        fun join(slots: List<DoseSlot>): String = slots.distinct().sortedWith(byTime).joinToString(",") { it.name }

        /** Точные слоты. */
        val precise: List<DoseSlot>
            get() = entries.filter { !it.flexible }

        /** Гибкие слоты (окна). */
        val loose: List<DoseSlot>
            get() = entries.filter { it.flexible }

        /** Точные слоты по умолчанию для заданного числа приёмов в день. */
        fun defaultFor(timesPerDay: Int): List<DoseSlot> = when (timesPerDay) {
            1 -> listOf(MORNING)
            2 -> listOf(MORNING, EVENING)
            3 -> listOf(MORNING, MIDDAY, EVENING)
            else -> precise // все точные слоты
        }

        /**
         * Zero and negative counts also get ANYTIME.
         */
        fun looseFor(timesPerDay: Int): List<DoseSlot> = if (timesPerDay <= 1) listOf(ANYTIME)
        else listOf(FORENOON, AFTERNOON)

        /**
         * Приводит набор к допустимому виду, без дубликатов. Из смеси точных и гибких слотов
         * остаётся большинство (при равенстве — точные). [ANYTIME] выкидывается, если кроме него
         * что-то осталось. Пустой набор превращается в [MORNING].
         */
        fun normalize(slots: List<DoseSlot>): List<DoseSlot> {
            val all = slots.distinct()
            if (all.isEmpty()) return listOf(MORNING)
            val flex = all.filter { it.flexible }
            // A tie keeps the precise slots: [MORNING, FORENOON] gives [MORNING], while [MORNING,
            // FORENOON, AFTERNOON] keeps the two windows.
            val majority = if (flex.size <= all.size - flex.size) all - flex.toSet() else flex
            val withoutAnytime = majority.filter { it != ANYTIME }
            // ANYTIME survives only when it is the sole slot left.
            val keep = withoutAnytime.ifEmpty { majority }
            return keep.sortedWith(byTime)
        }
    }
}
