package ru.zalravik.shared

// Интервал повтора: подпись и длина в неделях (null — без фиксированной длины).
enum class IntervalKind(val title: String, val weeks: Int?) {
    ANNUAL("Ежегодно", 52),
    SEMIANNUAL("Раз в полгода", 26),
    QUARTERLY("Раз в квартал", 13),
    /**
     * 4 weeks, so MONTHLY repeats 13 times in a 52-week year.
     */
    MONTHLY("Раз в месяц", 4),
    CUSTOM_WEEKS("Свой интервал в неделях", null),
    ONCE("Разово, без повтора", null),
}
