package com.zenranex.app.domain.activity

/**
 * Виды активности, которые запускает владелец.
 */
enum class ActivityKind(
    val key: String,
    val title: String,
    /** Подпись кнопки запуска. */
    val startLabel: String,
    /** Нужен ли фоновый трекинг геопозиции (прогулка) или хватает таймера (игра). */
    val tracksLocation: Boolean,
) {
    PLAY("play", "Игра", "Начать игру", tracksLocation = false),
    WALK("walk", "Прогулка", "Начать прогулку", tracksLocation = true);

    companion object {
        /**
         * A null or unknown key gives null. Keys must match these strings exactly.
         */
        fun fromKey(key: String?): ActivityKind? = entries.firstOrNull { it.key == key }
    }
}
