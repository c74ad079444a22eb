package ru.zalravik.shared

import java.time.LocalDate

/**
 * Факт проведённой профилактики. Хранится только дата, препарат и вид интервала; дата следующего
 * срока не хранится, а вычисляется ([nextDue]).
 */
data class TreatmentFact(
    val type: TreatmentType,
    val date: LocalDate,
    val product: String,
    val intervalKind: IntervalKind,
    /** используется только для [IntervalKind.CUSTOM_WEEKS]. */
    val intervalWeeks: Int? = null,
) {
    /** недели повтора: для ONCE — null (разовая, срока нет). */
    val repeatWeeks: Int?
        get() = when (intervalKind) {
            // A missing, zero or negative custom interval gives null, so nextDue is null as for
            // ONCE instead of equalling the fact date.
            IntervalKind.CUSTOM_WEEKS -> intervalWeeks?.takeIf { it > 0 }
            IntervalKind.ONCE -> null
            else -> intervalKind.weeks
        }

    /** due = date + repeatWeeks недель. null, если повтора нет. */
    val nextDue: LocalDate?
        get() = repeatWeeks?.let { date.plusWeeks(it.toLong()) }
}
