package com.zenranex.app.domain.activity

import java.time.LocalDate

/** Активность за один бакет: сумма минут по уровням интенсивности и сумма км. */
data class ActivityBucket(
    val start: LocalDate,
    val end: LocalDate,
    val distanceKm: Double,
    val minutesByIntensity: Map<Int, Double>,
) {
    val minutes: Double get() = minutesByIntensity.values.sum()
    /**
     * True only when both totals are zero, so a bucket holding records whose values are all null
     * still counts as empty.
     */
    val isEmpty: Boolean get() = minutes == 0.0 && distanceKm == 0.0
}
