/*
 * Lists the pet diary's metrics. Each entry carries its storage key, labels and unit, its decimal
 * places, and the fields that map to the record's slots, along with its display mode, aggregation,
 * group and two colours. The members below read only that field list. They find the main numeric
 * field, the pressure pair and whether the metric has its own note, and they check fullness
 * through a slot lookup the caller supplies, so they never touch a stored record. fromKey turns a
 * stored key back into its entry.
 */
package ru.zalravik.shared

/**
 * Показатели дневника питомца. Порядок записей значим (`ordinal`); в базе и на сервере метрика
 * хранится по [key].
 *
 * Поля записи лежат в слотах: 0 — текст (`textValue`), 1..3 — числа (`value1..value3`).
 * Поле с [MetricField.storeInKey] хранится в записи другой метрики ([FieldSplit]).
 */
enum class MetricType(
    val key: String,
    val title: String,
    val short: String,
    val unit: String,
    val decimals: Int,
    val fields: List<MetricField>,
    val display: MetricDisplay,
    val agg: Agg,
    val group: MetricGroup,
    val colorArgb: Long,
    val colorLightArgb: Long,
    val hint: String? = null,
    /** Свободный текст записи можно показывать человеку (у активности там трек). */
    val textIsHumanReadable: Boolean = true,
) {
    /**
     * One field, in slot 1, so primaryField is that field. Its decimals fall back to the metric's
     * 2 unless the field sets its own.
     */
    WEIGHT(
        "weight", "Вес", "Вес", "кг", 2,
        listOf(MetricField(1, "Вес", "кг")),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.VITALS, 0xFF5B9BF0, 0xFF2F6FC4,
    ),
    TEMPERATURE(
        "temperature", "Температура", "Температура", "°C", 1,
        listOf(MetricField(1, "Температура", "°C")),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.VITALS, 0xFFF08A3C, 0xFFB4560E,
        hint = "Ректально, электронным термометром.",
    ),
    /**
     * The pulse field has storeInKey "pulse", so primaryField skips it and returns slot 2, the
     * upper pressure. anyOwnFilled also ignores it: a record with only the pulse set gives
     * anyFilled true but anyOwnFilled false. pairedFields returns slots 2 and 3, printed as
     * "upper/lower".
     */
    PULSE_BP(
        "pulse_bp", "Пульс и давление", "Давление", "мм рт. ст.", 0,
        listOf(
            MetricField(1, "Пульс", "уд/мин", FieldKind.INT, required = false, storeInKey = "pulse"),
            MetricField(2, "Верхнее давление", "мм рт. ст.", FieldKind.INT, required = false),
            MetricField(3, "Нижнее давление", "мм рт. ст.", FieldKind.INT, required = false),
        ),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.VITALS, 0xFFF2555A, 0xFFC0272D,
        hint = "Пульс сохранится отдельной записью в «Пульс».",
    ),
    /**
     * Its key "pulse" is the one PULSE_BP's pulse field names in storeInKey, so split pulse values
     * land in this metric's records.
     */
    PULSE(
        "pulse", "Пульс", "Пульс", "уд/мин", 0,
        listOf(MetricField(1, "Пульс", "уд/мин", FieldKind.INT)),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.VITALS, 0xFFFF6F91, 0xFFC2185B,
        hint = "В покое: число ударов за 15 секунд, умноженное на 4.",
    ),
    RESPIRATORY_RATE(
        "respiratory_rate", "Частота дыхания", "Дыхание", "дых/мин", 0,
        listOf(MetricField(1, "Частота дыхания", "дых/мин", FieldKind.INT)),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.VITALS, 0xFF4FBFA8, 0xFF128A78,
        hint = "Считайте вдохи во сне или в покое.",
    ),
    GLUCOSE(
        "glucose", "Глюкоза", "Глюкоза", "ммоль/л", 1,
        listOf(MetricField(1, "Глюкоза", "ммоль/л")),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.VITALS, 0xFFA98BFF, 0xFF6C46B0,
    ),
    /**
     * Slot 0 is text, so it never becomes primaryField; the primary field is slot 1, "Съедено".
     */
    FOOD(
        "food", "Питание", "Еда", "г", 0,
        listOf(
            MetricField(0, "Корм", kind = FieldKind.TEXT, required = false),
            MetricField(1, "Съедено", "г", FieldKind.INT, required = false),
            MetricField(
                2, "Аппетит", kind = FieldKind.SCALE, required = false,
                scaleLabels = listOf("Отказ от еды", "Сниженный", "Обычный", "Повышенный", "Жадный"),
                normalValue = 3,
            ),
        ),
        MetricDisplay.TREND, Agg.SUM, MetricGroup.DAILY, 0xFFD9A441, 0xFF8A6A12,
    ),
    /**
     * No text field, so the text argument of anyFilled plays no part here; only slots 1 and 2 are
     * checked.
     */
    WATER(
        "water", "Вода", "Вода", "мл", 0,
        listOf(
            MetricField(1, "Выпито", "мл", FieldKind.INT, required = false),
            MetricField(
                2, "Жажда", kind = FieldKind.SCALE, required = false,
                scaleLabels = listOf("Не пьёт", "Пьёт мало", "Как обычно", "Пьёт больше", "Пьёт очень много"),
                normalValue = 3,
            ),
        ),
        MetricDisplay.TREND, Agg.SUM, MetricGroup.DAILY, 0xFF9BC5D6, 0xFF3C7387,
    ),
    /**
     * The fields cover only slots 1..3, so the slot-0 text is never counted by anyFilled. For the
     * distance field, decimalsFor returns its own 2 rather than the metric's 0.
     */
    ACTIVITY(
        "activity", "Активность", "Активность", "мин", 0,
        listOf(
            MetricField(1, "Длительность", "мин", FieldKind.INT, required = false),
            MetricField(2, "Расстояние", "км", required = false, decimals = 2),
            MetricField(
                3, "Интенсивность", kind = FieldKind.SCALE, required = false,
                scaleLabels = listOf("Очень спокойно", "Спокойно", "Умеренно", "Активно", "Очень активно"),
            ),
        ),
        MetricDisplay.TREND, Agg.SUM, MetricGroup.DAILY, 0xFF7DC95C, 0xFF4E9A2A,
        textIsHumanReadable = false,
    ),
    /**
     * The hours field, with no decimals of its own, takes the metric's 1 place through
     * decimalsFor.
     */
    SLEEP(
        "sleep", "Сон", "Сон", "ч", 1,
        listOf(
            MetricField(1, "Сон", "ч", required = false),
            MetricField(
                2, "Качество сна", kind = FieldKind.SCALE, required = false,
                scaleLabels = listOf("Очень плохо", "Плохо", "Нормально", "Хорошо", "Отлично"),
                tone = ScaleTone.BETTER_HIGHER,
            ),
        ),
        MetricDisplay.TREND, Agg.SUM, MetricGroup.DAILY, 0xFF8C9EFF, 0xFF3F51B5,
    ),
    /**
     * The empty unit and a single scale field in slot 1 make that scale the primaryField.
     */
    MOOD(
        "mood", "Настроение", "Настроение", "", 0,
        listOf(
            MetricField(
                1, "Настроение", kind = FieldKind.SCALE,
                scaleLabels = listOf("Подавленное", "Грустное", "Спокойное", "Хорошее", "Отличное"),
                tone = ScaleTone.BETTER_HIGHER,
            ),
        ),
        MetricDisplay.TREND, Agg.AVG, MetricGroup.DAILY, 0xFFF2D04A, 0xFFC29A08,
    ),
    /**
     * Shown as events and aggregated by count, so the scale value is not summed or averaged by
     * this enum.
     */
    STOOL(
        "stool", "Стул", "Стул", "", 0,
        listOf(
            MetricField(
                1, "Консистенция", kind = FieldKind.SCALE,
                scaleLabels = listOf("Жидкий", "Мягкий", "Норма", "Плотный", "Твёрдый"),
                normalValue = 3,
            ),
        ),
        MetricDisplay.EVENTS, Agg.COUNT, MetricGroup.HEALTH, 0xFFC98A5E, 0xFF8A5730,
    ),
    /**
     * The CHOICE field keeps its options in scaleLabels, the same property that scale fields use
     * for their steps.
     */
    URINE(
        "urine", "Мочеиспускание", "Моча", "", 0,
        listOf(
            MetricField(
                1, "Объём", kind = FieldKind.SCALE,
                scaleLabels = listOf("Капли", "Мало", "Обычно", "Много"),
                normalValue = 3,
            ),
            MetricField(2, "Сколько раз", kind = FieldKind.INT, required = false),
            MetricField(
                3, "Как прошло", kind = FieldKind.CHOICE, required = false,
                scaleLabels = listOf("Спокойно", "Тужился", "Кричал", "Кровь в моче", "Мимо лотка", "Не знаю"),
            ),
        ),
        MetricDisplay.EVENTS, Agg.COUNT, MetricGroup.HEALTH, 0xFFE8C64A, 0xFF7C760F,
    ),
    /**
     * Here slot 1 is a required choice, so anyFilled is true once a kind of vomit is picked, even
     * with slots 2 and 3 empty.
     */
    VOMIT(
        "vomit", "Рвота", "Рвота", "", 0,
        listOf(
            MetricField(
                1, "Что было", kind = FieldKind.CHOICE,
                scaleLabels = listOf(
                    "Шерсть", "Корм целый", "Корм переварен", "Жёлчь", "Пена, слизь",
                    "Прозрачная жидкость", "Кровь", "Трава, предметы",
                ),
            ),
            MetricField(
                2, "Как", kind = FieldKind.CHOICE, required = false,
                scaleLabels = listOf("Срыгивание", "Рвота", "Не заметил(а)"),
            ),
            MetricField(3, "Сколько раз", kind = FieldKind.INT, required = false),
        ),
        MetricDisplay.EVENTS, Agg.COUNT, MetricGroup.HEALTH, 0xFFB0A183, 0xFF7A6B4E,
    ),
    /**
     * Slot 0 is the symptom's text and slot 1 its severity, so primaryField is the severity scale.
     */
    SYMPTOM(
        "symptom", "Симптомы", "Симптом", "", 0,
        listOf(
            MetricField(0, "Симптом", kind = FieldKind.TEXT),
            MetricField(
                1, "Выраженность", kind = FieldKind.SCALE, required = false,
                scaleLabels = listOf("Едва заметно", "Слабо", "Умеренно", "Сильно", "Очень сильно"),
                tone = ScaleTone.WORSE_HIGHER,
            ),
        ),
        MetricDisplay.EVENTS, Agg.COUNT, MetricGroup.HEALTH, 0xFFEC8B45, 0xFFC25E15,
    ),
    /**
     * Its only field is slot 0 with isNote, so hasOwnNote is true and primaryField is null.
     */
    VET_VISIT(
        "vet_visit", "Визит к ветеринару", "Визит", "", 0,
        listOf(MetricField(0, "Причина и заключение врача", kind = FieldKind.LONG_TEXT, isNote = true)),
        MetricDisplay.EVENTS, Agg.COUNT, MetricGroup.RECORDS, 0xFF6BC97F, 0xFF2E8B4A,
    ),
    /**
     * primaryField is the MONEY field in slot 1; the slot-0 description is optional text.
     */
    EXPENSE(
        "expense", "Расходы", "Расход", "₽", 0,
        listOf(
            MetricField(0, "На что", kind = FieldKind.TEXT, required = false),
            MetricField(1, "Сумма", "₽", FieldKind.MONEY),
        ),
        MetricDisplay.TREND, Agg.SUM, MetricGroup.RECORDS, 0xFF98989B, 0xFF5F5F63,
    ),
    /**
     * Only a slot-0 title, so primaryField is null and anyFilled depends on the text alone.
     */
    DOCUMENT(
        "document", "Документы и анализы", "Документ", "", 0,
        listOf(MetricField(0, "Название", kind = FieldKind.TEXT)),
        MetricDisplay.EVENTS, Agg.COUNT, MetricGroup.RECORDS, 0xFF7A8CA3, 0xFF4A5A70,
    );

    /** Основное поле: первое собственное числовое поле (слоты 1..3); null — метрика без чисел. */
    val primaryField: MetricField?
        get() = fields.firstOrNull { it.slot in 1..3 && it.storeInKey == null }

    /** Пара полей, которая печатается как «a/b»: верхнее и нижнее давление; у прочих null. */
    val pairedFields: List<MetricField>?
        get() = if (this == PULSE_BP) fields.filter { it.slot == 2 || it.slot == 3 } else null

    /** Собственный текст метрики заменяет заметку записи. */
    val hasOwnNote: Boolean
        get() = fields.any { it.isNote }

    /** Дробные знаки поля: его собственные, иначе метрики. */
    fun decimalsFor(field: MetricField?): Int = field?.decimals ?: decimals

    /** Заполнено ли хоть одно поле: слот 0 — [text], слоты 1..3 — [valueOf]. */
    fun anyFilled(text: String?, valueOf: (Int) -> Double?): Boolean =
        fields.any { filled(it, text, valueOf) }

    /** То же, но только по полям, которые метрика хранит у себя. */
    fun anyOwnFilled(text: String?, valueOf: (Int) -> Double?): Boolean =
        fields.any { it.storeInKey == null && filled(it, text, valueOf) }

    /**
     * Slot 0 counts as filled only for text that is not blank, so "  " counts as empty. Any other
     * slot counts once valueOf returns non-null, so a value of 0.0 counts as filled.
     */
    private fun filled(field: MetricField, text: String?, valueOf: (Int) -> Double?): Boolean =
        if (field.slot == 0) !text.isNullOrBlank() else valueOf(field.slot) != null

    companion object {
        /**
         * A linear search over the entries by key. An unknown key returns null rather than
         * throwing.
         */
        fun fromKey(key: String): MetricType? = entries.firstOrNull { it.key == key }

        /** Плитки на доске нового питомца. */
        val defaultDashboard: List<MetricType> = listOf(WEIGHT, FOOD, WATER, ACTIVITY, STOOL, URINE)
    }
}
