/*
 * Orders treatments newest first by passing the arguments to compareValues in reverse, comparing
 * dates.
 */
package com.zenranex.app.export

import com.zenranex.app.data.entity.Treatment

import java.util.Comparator

import kotlin.comparisons.compareValues

/** Newest first (date desc). */
internal class TreatmentDateDescComparator<T> : Comparator<T> {
    /**
     * Any element that is not a Treatment throws ClassCastException on the cast.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as Treatment).date, (a as Treatment).date)
}
