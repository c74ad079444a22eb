package ru.zalravik.shared

/**
 * How trustworthy a breath count is, judged by how many taps there were and how long
 * the owner counted for.
 */
enum class BreathQuality {
    /**
     * Fewer than MIN_TAPS_TO_SAVE taps; the count is not worth saving.
     */
    NOT_ENOUGH,
    ROUGH,
    GOOD,
}
