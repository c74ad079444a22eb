package com.zenranex.app.export

import com.zenranex.app.data.entity.HealthRecord

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Oldest first (timestamp asc). */
internal class RecordTimestampAscComparator<T> : Comparator<T> {
    /**
     * Comparing a to b gives oldest first; non-HealthRecord elements throw on the cast.
     * Ascending by timestamp; any element that is not a HealthRecord throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as HealthRecord).timestamp, (b as HealthRecord).timestamp)
}
