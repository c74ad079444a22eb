/*
 * Sorts health records newest first by passing the arguments to compareValues in reverse,
 * comparing timestamps.
 */
package com.zenranex.app.export

import com.zenranex.app.data.entity.HealthRecord

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Newest first (timestamp desc). */
internal class RecordTimestampDescComparator<T> : Comparator<T> {
    /**
     * Both arguments are cast to HealthRecord, and any other element throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as HealthRecord).timestamp, (a as HealthRecord).timestamp)
}
