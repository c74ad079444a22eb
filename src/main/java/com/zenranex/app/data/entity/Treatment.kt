package com.zenranex.app.data.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate
import ru.zalravik.shared.IntervalKind
import ru.zalravik.shared.TreatmentFact
import ru.zalravik.shared.TreatmentType

/**
 * A treatment record: the fact that something was given on a given date.
 * The planned date of the next treatment is NOT stored here but derived from this
 * record via [fact].
 */
@Entity(
    tableName = "treatments",
    foreignKeys = [ForeignKey(
        entity = Pet::class, parentColumns = ["id"], childColumns = ["petId"],
        onDelete = ForeignKey.CASCADE,
    )],
    indices = [Index(value = ["petId"]), Index(value = ["uuid"], unique = true)],
)
data class Treatment(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val petId: Long,
    /** Treatment type. */
    val type: TreatmentType,
    /** Actual date treatment was given (fact). */
    val date: LocalDate,
    /** Product / drug used (free text). */
    val product: String,
    /** Optional dosage. */
    val dose: String? = null,
    /** Interval kind used to compute the next due date. */
    val intervalKind: IntervalKind = IntervalKind.ANNUAL,
    /** Custom interval in weeks, if any. */
    val intervalWeeks: Int? = null,
    val note: String? = null,
    @Embedded
    val sync: SyncMeta = SyncMeta()
) {
    /** Pure fact about this record. */
    val fact: TreatmentFact
        get() = TreatmentFact(type, date, product, intervalKind, intervalWeeks)

    /** How many weeks to move the planned date, as computed by [fact]. */
    val repeatWeeks: Int? get() = fact.repeatWeeks

    /** Planned date of the next treatment, as computed by [fact]. */
    val nextDue: LocalDate? get() = fact.nextDue
}
