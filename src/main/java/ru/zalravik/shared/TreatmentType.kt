package ru.zalravik.shared

/**
 * Типы профилактики/процедур, которые можно фиксировать событием. [short] — краткое название.
 */
enum class TreatmentType(val title: String, val short: String) {
    VACCINATION("Вакцинация", "Вакцинация"),
    ANTIPARASITIC_EXTERNAL("Обработка от блох и клещей", "От блох и клещей"),
    /**
     * isAntiparasitic names these two entries explicitly, so a new antiparasitic type must also be
     * added there.
     */
    ANTIPARASITIC_INTERNAL("Дегельминтизация (от глистов)", "От глистов");

    /** антипаразитарная обработка — внешняя или внутренняя. */
    val isAntiparasitic: Boolean
        get() = this == ANTIPARASITIC_EXTERNAL || this == ANTIPARASITIC_INTERNAL
}
