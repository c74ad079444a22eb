/*
 * Orders medications newest start date first by passing the arguments to compareValues in reverse.
 */
package com.zenranex.app.export

import com.zenranex.app.data.entity.Medication

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Most-recently-started first (startDate desc). */
internal class MedicationStartDescComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to Medication, so any other element throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Medication).startDate, (a as Medication).startDate)
}
