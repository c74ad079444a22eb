package com.zenranex.app.domain.activity

/**
 * Почему геоданные сейчас недоступны. Каждое значение несёт заголовок, текст и подпись кнопки.
 */
enum class LocationIssue(
    val title:   String,
    val message: String,
    val action:  String,
) {
    /**
     * LocationReadiness.check tests permission before providers, so this value is reported even
     * when location is also switched off.
     */
    NO_PERMISSION(
        title   = "Нет доступа к геопозиции",
        message = "Прогулка запишется, но без трека и расстояния — только время.",
        action  = "Разрешить",
    ),
    PROVIDERS_OFF(
        title   = "Геолокация выключена",
        message = "Включите её в настройках телефона, иначе от прогулки останется только время.",
        action  = "Включить",
    ),
}
