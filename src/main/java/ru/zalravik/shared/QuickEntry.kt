/*
 * Maps a metric type and a numbered slot to fixed lists of quick-entry choices, each an integer
 * value with a caption and, for some, an SVG path string for an icon. slots names the slots that
 * have choices, supports is true exactly when that list is non-empty, and optionsFor returns the
 * list for one metric–slot pair. The two when expressions must name the same pairs (VOMIT 1 and 2,
 * URINE 1 and 3, STOOL 1), or a slot either appears with no choices or has choices that callers
 * walking slots never ask for.
 */
package ru.zalravik.shared

/**
 * Варианты быстрого ввода по слотам метрик.
 */
object QuickEntry {
    /** Вариант быстрого ввода: значение, подпись и необязательная иконка (SVG-путь). */
    data class Option(val value: Int, val label: String, val icon: String? = null)

    /** Слоты метрики, для которых есть быстрый ввод. */
    fun slots(metric: MetricType): List<Int> = when (metric) {
        /**
         * Slots 1 and 2 match the VOMIT_WHAT and VOMIT_HOW branches in optionsFor.
         */
        MetricType.VOMIT -> listOf(1, 2)
        /**
         * Slot 2 is skipped, and optionsFor likewise has nothing for URINE slot 2.
         */
        MetricType.URINE -> listOf(1, 3)
        MetricType.STOOL -> listOf(1)
        else -> emptyList()
    }

    /** Есть ли быстрый ввод для метрики. */
    fun supports(metric: MetricType): Boolean = slots(metric).isNotEmpty()

    /** Варианты для слота; пусто — для слота вариантов нет. */
    fun optionsFor(metric: MetricType, slot: Int): List<Option> = when (metric) {
        // A slot that slots does not list falls to the inner else and yields an empty list, the
        // same result as an unsupported metric; for example, optionsFor(URINE, 2) returns an empty
        // list.
        MetricType.VOMIT -> when (slot) {
            1 -> VOMIT_WHAT
            2 -> VOMIT_HOW
            else -> emptyList()
        }
        MetricType.URINE -> when (slot) {
            1 -> URINE_VOLUME
            3 -> URINE_HOW
            else -> emptyList()
        }
        MetricType.STOOL -> when (slot) {
            1 -> STOOL_FORM
            else -> emptyList()
        }
        else -> emptyList()
    }

    /**
     * Values run 1 to 8 in list order and are unique within this list; captions with "\n" are
     * split onto two lines wherever the caption is shown.
     */
    private val VOMIT_WHAT = listOf(
        Option(
            1,
            "Шерсть",
            "M12 4.6a7.4 7.4 0 1 0 0 14.8 7.4 7.4 0 0 0 0-14.8ZM6.3 8a7 3 35 1 0 11.4 8a7 3 35 1 0-11.4-8ZM6.3 16a7 3 -35 1 0 11.4-8a7 3 -35 1 0-11.4 8Z",
        ),
        Option(
            2,
            "Корм\nцелый",
            "M7.8 8.2 10.4 11l-2.6 2.8L5.2 11ZM16.4 6.6 19 9.4l-2.6 2.8L13.8 9.4ZM12.6 14.2 15.2 17l-2.6 2.8L10 17Z",
        ),
        Option(
            3,
            "Корм\nпереварен",
            "M4.6 13.6c-.6-3.4 2.4-6 6-5.8 2.6.2 3.4 1.8 5.6 1.8 2.2 0 3.6 1.4 3.2 3.2-.6 2.6-3.4 4.6-8 4.7-4 .1-6.5-1.4-6.8-3.9Z",
        ),
        Option(4, "Жёлчь", "M12 3.6c3.7 4.5 5.6 7.4 5.6 9.8a5.6 5.6 0 1 1-11.2 0c0-2.4 1.9-5.3 5.6-9.8Z"),
        Option(
            5,
            "Пена,\nслизь",
            "M9.4 10.2a4.4 4.4 0 1 0 0 8.8 4.4 4.4 0 0 0 0-8.8ZM16.4 11a3 3 0 1 0 0 6 3 3 0 0 0 0-6ZM12.8 5a2.2 2.2 0 1 0 0 4.4 2.2 2.2 0 0 0 0-4.4Z",
        ),
        Option(
            6,
            "Прозрачная\nжидкость",
            "M3.6 8.6c2.2.7 3.6-1.1 5.8-.4 2.1.7 2.4 1.7 4.6 1.7 2.3 0 3.8-1.7 6.4-1.3M3.6 13.6c2.2.7 3.6-1.1 5.8-.4 2.1.7 2.4 1.7 4.6 1.7 2.3 0 3.8-1.7 6.4-1.3M3.6 18.6c2.2.7 3.6-1.1 5.8-.4 2.1.7 2.4 1.7 4.6 1.7 2.3 0 3.8-1.7 6.4-1.3",
        ),
        Option(
            7,
            "Кровь",
            "M12 5.2c3.1 3.8 4.8 6.2 4.8 8.2a4.8 4.8 0 1 1-9.6 0c0-2 1.7-4.4 4.8-8.2ZM5.2 6.4v.02M18.8 6.4v.02M4.2 11v.02M19.8 11v.02",
        ),
        Option(
            8,
            "Трава,\nпредметы",
            "M12 20.4v-4.6M12 19.4c0-5.2 1.5-8.9 4.6-11.2.2 5.2-1.3 8.9-4.6 11.2ZM12 17.4C9.5 15.1 8 12.2 7.6 8.4c2.9 1.7 4.4 4.6 4.4 9Z",
        ),
    )
    /**
     * These choices pass no icon, so icon keeps its default of null; values run 1 to 3.
     */
    private val VOMIT_HOW = listOf(
        Option(1, "Срыгивание"),
        Option(2, "Рвота"),
        Option(3, "Не заметил(а)"),
    )
    /**
     * Values 1 to 4 follow the captions from drops up to a lot.
     */
    private val URINE_VOLUME = listOf(
        Option(
            1,
            "Капли",
            "M12 8.4c2.29 2.79 3.47 4.59 3.47 6.08a3.47 3.47 0 1 1-6.94 0c0-1.49 1.18-3.29 3.47-6.08Z",
        ),
        Option(
            2,
            "Мало",
            "M7.6 8.4c2.07 2.52 3.14 4.14 3.14 5.49a3.14 3.14 0 1 1-6.27 0c0-1.34 1.06-2.97 3.14-5.49ZM16.4 8.4c2.07 2.52 3.14 4.14 3.14 5.49a3.14 3.14 0 1 1-6.27 0c0-1.34 1.06-2.97 3.14-5.49Z",
        ),
        Option(
            3,
            "Обычно",
            "M6.2 8.4c1.85 2.25 2.8 3.7 2.8 4.9a2.8 2.8 0 1 1-5.6 0c0-1.2.95-2.65 2.8-4.9ZM12 5.6c1.85 2.25 2.8 3.7 2.8 4.9a2.8 2.8 0 1 1-5.6 0c0-1.2.95-2.65 2.8-4.9ZM17.8 8.4c1.85 2.25 2.8 3.7 2.8 4.9a2.8 2.8 0 1 1-5.6 0c0-1.2.95-2.65 2.8-4.9Z",
        ),
        Option(
            4,
            "Много",
            "M6.2 5.6c1.7 2.07 2.58 3.4 2.58 4.51a2.58 2.58 0 1 1-5.15 0c0-1.1.87-2.44 2.58-4.51ZM13.4 5.6c1.7 2.07 2.58 3.4 2.58 4.51a2.58 2.58 0 1 1-5.15 0c0-1.1.87-2.44 2.58-4.51ZM9.8 12.2c1.7 2.07 2.58 3.4 2.58 4.51a2.58 2.58 0 1 1-5.15 0c0-1.1.87-2.44 2.58-4.51ZM17 12.2c1.7 2.07 2.58 3.4 2.58 4.51a2.58 2.58 0 1 1-5.15 0c0-1.1.87-2.44 2.58-4.51Z",
        ),
    )
    /**
     * Six icon-less choices with values 1 to 6; the last one is the "don't know" answer.
     */
    private val URINE_HOW = listOf(
        Option(1, "Спокойно"),
        Option(2, "Тужился"),
        Option(3, "Кричал"),
        Option(4, "Кровь\nв моче"),
        Option(5, "Мимо\nлотка"),
        Option(6, "Не знаю"),
    )
    /**
     * Values 1 to 5 run from liquid to hard in caption order, so a higher value means a firmer
     * stool.
     */
    private val STOOL_FORM = listOf(
        Option(
            1,
            "Жидкий",
            "M3.2 14.6c-.4-2.4 2.2-4 5.4-3.8 2.4.2 3.2 1.4 5.6 1.4 2.4 0 4.4 1 4.2 2.6-.3 2-3.4 3.6-8 3.7-3.9.1-6.9-1.2-7.2-3.9Z",
        ),
        Option(
            2,
            "Мягкий",
            "M5.2 13.6c-.3-2.8 1.8-5 4.8-5 2 0 2.8 1 4.4 1.4 2 .5 4 1.2 4.2 3.2.3 2.6-2.6 4.6-6.6 4.6-4 0-6.5-1.6-6.8-4.2Z",
        ),
        Option(3, "Норма", "M6.6 9.6h10.8a3.8 3.8 0 0 1 0 7.6H6.6a3.8 3.8 0 0 1 0-7.6Z"),
        Option(
            4,
            "Плотный",
            "M6.6 9.6h10.8a3.8 3.8 0 0 1 0 7.6H6.6a3.8 3.8 0 0 1 0-7.6ZM10.4 9.8v7.2M14.2 9.8v7.2",
        ),
        Option(
            5,
            "Твёрдый",
            "M6.4 10.6a2.7 2.7 0 1 0 0 5.4 2.7 2.7 0 0 0 0-5.4ZM12 10.6a2.7 2.7 0 1 0 0 5.4 2.7 2.7 0 0 0 0-5.4ZM17.6 10.6a2.7 2.7 0 1 0 0 5.4 2.7 2.7 0 0 0 0-5.4Z",
        ),
    )
}
