package ru.zalravik.shared

// Способ показа метрики.
enum class MetricDisplay {
    /**
     * TREND and EVENTS are the only display modes.
     */
    TREND,
    EVENTS,
}
