package ru.zalravik.shared

/**
 * Иконки разделов: строки path-данных в координатах `viewBox 24`; цвет подставляет потребитель.
 * Строки path-данных — общий контракт Android `ImageVector.addPath` и iOS SVG `path d`,
 * поэтому они лежат в shared, а не в платформенных icons-файлах.
 */
object SectionIcons {
    /** Хронология: лист с короткой планкой сверху. */
    const val REPORT = "M6.5 4.5h11v15h-11ZM9.6 4.5V3.2h4.8v1.3M9.2 9.2h5.6M9.2 12.4h5.6M9.2 15.6h3.2"

    /** Профиль питомца: голова с ушами. */
    const val PET_PROFILE =
        "M7.2 8.6 6.3 3.9 11 6.4M16.8 8.6 17.7 3.9 13 6.4M5.8 12.8a6.2 6.2 0 0 1 12.4 0 6.2 6.2 0 0 1-12.4 0ZM9.9 12.6 9.9 13.3M14.1 12.6 14.1 13.3M10.9 14.9 12 16 13.1 14.9"

    /**
     * Feedback icon. Like the other constants it is bare path data in the 24-unit box with no
     * colour or stroke, so Android addPath and iOS path d can use the same string unchanged.
     */
    const val FEEDBACK = "M5 6.5a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2h-6.5L7 18.5v-3a2 2 0 0 1-2-2ZM8.5 9h7M8.5 12h4.5"

    /** Вакцинация: шприц. */
    const val VACCINATION =
        "M18.3 2.3 21.7 5.7M20.4 3.6 17.6 6.4M16.1 4.9 19.1 7.9 13.4 13.6 10.4 10.6ZM15 7.4 16.6 9M11.9 12.1 4.8 19.2"

    /** Лекарства: таблетка. */
    const val MEDICATIONS =
        "M6.6 12.6 12.6 6.6a3.4 3.4 0 0 1 4.8 4.8L11.4 17.4a3.4 3.4 0 0 1-4.8-4.8ZM9.6 9.6 14.4 14.4"

    /** Человек: голова и плечи. */
    const val PERSON =
        "M8.9 8.4a3.1 3.1 0 0 1 6.2 0 3.1 3.1 0 0 1-6.2 0ZM5.1 19.6a6.9 5.2 0 0 1 13.8 0"
}
