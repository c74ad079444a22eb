package com.zenranex.app.domain.activity

/**
 * Одна точка трека: время фикса, координаты и горизонтальная точность в метрах
 * (0 — точность неизвестна).
 */
data class TrackPoint(
    val timestamp: Long,
    val lat: Double,
    val lon: Double,
    val accuracy: Float = 0f,
)
