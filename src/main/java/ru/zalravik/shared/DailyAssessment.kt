package ru.zalravik.shared

import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID

/**
 * Journals that are a once-a-day answer rather than an event — mood, activity.
 * Logging again later that day revises the answer instead of adding a second entry.
 */
object DailyAssessment {

    val SUPPORTED: Set<MetricType> = setOf(MetricType.MOOD, MetricType.ACTIVITY)

    /**
     * Whether a new entry replaces the same day's entry. ACTIVITY does so only in
     * its untimed form (no duration); MOOD always does.
     */
    fun replacesSameDay(metric: MetricType, duration: Double?): Boolean = when (metric) {
        MetricType.MOOD -> true
        // Timed activity counts as an event and adds entries.
        MetricType.ACTIVITY -> duration == null
        else -> false
    }

    /** Whether the daily form of [metric] is recognised by a missing duration. */
    fun markedByMissingDuration(metric: MetricType): Boolean =
        metric == MetricType.ACTIVITY

    /**
     * The deterministic id of the day's assessment row for [petUuid], [metric] and
     * [day], so a re-log lands on the same row.
     */
    fun uuidFor(petUuid: String, metric: MetricType, day: LocalDate): String {
        // The day renders as yyyy-MM-dd. Changing this string changes every id, so re-logs would
        // stop matching rows already stored.
        val material = "zalravik:assessment:$petUuid:${metric.key}:$day"
        val bytes = MessageDigest.getInstance("SHA-256").digest(material.toByteArray())
        var high = 0L
        var low = 0L
        // The first 16 digest bytes become two big-endian longs; the rest are dropped.
        for (i in 0 until 8) high = (high shl 8) or (bytes[i].toLong() and 0xff)
        for (i in 8 until 16) low = (low shl 8) or (bytes[i].toLong() and 0xff)
        // Version 8, IETF variant.
        high = (high and 0xFFFF_FFFF_FFFF_0FFFUL.toLong()) or 0x8000
        low = (low and 0x3FFF_FFFF_FFFF_FFFF) or Long.MIN_VALUE
        return UUID(high, low).toString()
    }
}
