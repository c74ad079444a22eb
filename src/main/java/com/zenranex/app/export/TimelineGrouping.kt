/*
 * Adapts medication intakes into a Grouping keyed by medicationId, so grouping operations such as
 * eachCount can aggregate intakes per medication.
 */
package com.zenranex.app.export

import com.zenranex.app.data.entity.MedicationIntake

import kotlin.collections.Grouping

/** Groups medication intakes by [MedicationIntake.medicationId]. */
internal class TimelineGrouping(private val source: Iterable<MedicationIntake>) : Grouping<MedicationIntake, Long> {
    /**
     * Each call opens a new iterator over the source.
     */
    override fun sourceIterator(): Iterator<MedicationIntake> = source.iterator()
    override fun keyOf(element: MedicationIntake): Long = element.medicationId
}
