package ru.zalravik.shared

/**
 * The rules for reading a breathing count off the screen — pure, so they can be
 * tested without a device. The owner taps once per breath; the taps are turned
 * back into a per-minute rate.
 */
object BreathCounter {

    /** A tap closer than this to the previous one is treated as an accidental double
     *  touch and ignored. */
    const val MIN_TAP_GAP_MS: Long = 250

    /** Below this many taps a count isn't worth saving at all. */
    const val MIN_TAPS_TO_SAVE: Int = 4

    /** A count is "good" with at least [GOOD_TAPS] taps over at least [GOOD_SPAN_MS]. */
    const val GOOD_SPAN_MS: Long = 15_000L
    const val GOOD_TAPS: Int = 6

    /** Accept a tap at [at] only if it is far enough from the last of [taps]. */
    fun accepts(taps: List<Long>, at: Long): Boolean =
        taps.lastOrNull()?.let { at - it >= MIN_TAP_GAP_MS } ?: true

    /** Breaths per minute across [taps], or null if there's no span to read
     *  (fewer than two taps, or they all share a timestamp). */
    fun rate(taps: List<Long>): Double? {
        if (taps.size < 2) return null
        val span = taps.last() - taps.first()
        // Also guards the division when every tap shares one timestamp or the list is out of
        // order.
        if (span <= 0) return null
        // Intervals, not taps, set the rate: 5 taps over 12,000 ms give 4 × 60,000 / 12,000 = 20
        // breaths per minute.
        return (taps.size - 1) * 60_000.0 / span
    }

    /** Time between the first and last of [taps] — 0 if there are fewer than two. */
    fun spanMillis(taps: List<Long>): Long =
        if (taps.size < 2) 0L else taps.last() - taps.first()

    /** How trustworthy the count behind [taps] is, so a rough count can be flagged
     *  before it's saved. */
    fun quality(taps: List<Long>): BreathQuality = when {
        taps.size < MIN_TAPS_TO_SAVE -> BreathQuality.NOT_ENOUGH
        // Both conditions are needed: 6 quick taps over 5 s stay ROUGH.
        taps.size >= GOOD_TAPS && spanMillis(taps) >= GOOD_SPAN_MS -> BreathQuality.GOOD
        else -> BreathQuality.ROUGH
    }

    /** Shortest idle timeout; also used while there are too few taps to learn the rhythm. */
    private const val IDLE_TIMEOUT_MIN_MS: Long = 5_000L

    /** Longest idle timeout. */
    private const val IDLE_TIMEOUT_MAX_MS: Long = 12_000L

    /** How long to wait without a tap before the count ends: three median gaps between
     *  breaths, kept within the min/max bounds. */
    fun idleTimeoutMillis(taps: List<Long>): Long {
        val gap = medianInterval(taps) ?: return IDLE_TIMEOUT_MIN_MS
        // A median gap of 3,000 ms gives 9,000 ms; 1,000 ms gives 3,000, raised to 5,000.
        return (gap * 3).coerceIn(IDLE_TIMEOUT_MIN_MS, IDLE_TIMEOUT_MAX_MS)
    }

    /** The median gap between taps, so a single long pause doesn't skew the timeout. */
    private fun medianInterval(taps: List<Long>): Long? {
        if (taps.size < 2) return null
        val gaps = taps.zipWithNext { a, b -> b - a }.sorted()
        val midpoint = gaps.size / 2
        // An even number of gaps averages the middle two, truncating to whole milliseconds.
        return if (gaps.size % 2 == 1) gaps[midpoint] else (gaps[midpoint - 1] + gaps[midpoint]) / 2
    }
}
