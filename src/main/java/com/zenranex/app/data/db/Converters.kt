/*
 * Room type converters that store dates, times and enums as text columns and read them back. Each
 * pair passes null straight through. Enums are saved by constant name, except MetricType, which
 * uses its key. Most readers turn an unrecognised string into null instead of throwing, so a bad
 * value empties that field instead of failing the whole row.
 */
package com.zenranex.app.data.db

import androidx.room.TypeConverter
import com.zenranex.app.data.entity.AttachmentKind
import com.zenranex.app.data.entity.IntakeStatus
import com.zenranex.app.data.entity.Sex
import java.time.LocalDate
import java.time.LocalTime
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseUnit
import ru.zalravik.shared.IntervalKind
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species
import ru.zalravik.shared.TreatmentType

class Converters {
    /**
     * LocalDate.toString gives ISO text with year, month and day in fixed width. Sorting this text
     * puts dates in date order, so SQL ORDER BY and BETWEEN work on it directly.
     */
    @TypeConverter fun dateToString(d: LocalDate?): String? = d?.toString()
    /**
     * Unlike the other readers, a malformed string makes LocalDate.parse throw here instead of
     * returning null.
     */
    @TypeConverter fun stringToDate(s: String?): LocalDate? = s?.let { LocalDate.parse(it) }

    @TypeConverter fun timeToString(t: LocalTime?): String? = t?.toString()
    /**
     * A string that LocalTime.parse rejects becomes null, so one bad value does not fail the read.
     */
    @TypeConverter fun stringToTime(s: String?): LocalTime? =
        s?.let { runCatching { LocalTime.parse(it) }.getOrNull() }

    /**
     * Stored by key, not enum name, so renaming a MetricType constant leaves stored rows readable
     * as long as its key stays the same.
     */
    @TypeConverter fun metricToString(m: MetricType?): String? = m?.key
    /**
     * Whatever fromKey does with an unknown key is decided by MetricType, not here.
     */
    @TypeConverter fun stringToMetric(s: String?): MetricType? =
        s?.let { MetricType.fromKey(it) }

    /**
     * Stored by name, so if a constant is renamed or removed, old rows read back as null through
     * runCatching instead of throwing IllegalArgumentException.
     */
    @TypeConverter fun speciesToString(v: Species?): String? = v?.name
    @TypeConverter fun stringToSpecies(s: String?): Species? =
        s?.let { runCatching { Species.valueOf(it) }.getOrNull() }

    @TypeConverter fun sexToString(v: Sex?): String? = v?.name
    @TypeConverter fun stringToSex(s: String?): Sex? =
        s?.let { runCatching { Sex.valueOf(it) }.getOrNull() }

    @TypeConverter fun treatmentTypeToString(v: TreatmentType?): String? = v?.name
    @TypeConverter fun stringToTreatmentType(s: String?): TreatmentType? =
        s?.let { runCatching { TreatmentType.valueOf(it) }.getOrNull() }

    @TypeConverter fun intervalToString(v: IntervalKind?): String? = v?.name
    @TypeConverter fun stringToInterval(s: String?): IntervalKind? =
        s?.let { runCatching { IntervalKind.valueOf(it) }.getOrNull() }

    @TypeConverter fun slotToString(v: DoseSlot?): String? = v?.name
    @TypeConverter fun stringToSlot(s: String?): DoseSlot? =
        s?.let { runCatching { DoseSlot.valueOf(it) }.getOrNull() }

    @TypeConverter fun doseUnitToString(v: DoseUnit?): String? = v?.name
    @TypeConverter fun stringToDoseUnit(s: String?): DoseUnit? =
        s?.let { runCatching { DoseUnit.valueOf(it) }.getOrNull() }

    @TypeConverter fun attachmentKindToString(v: AttachmentKind?): String? = v?.name
    @TypeConverter fun stringToAttachmentKind(s: String?): AttachmentKind? =
        s?.let { runCatching { AttachmentKind.valueOf(it) }.getOrNull() }

    /**
     * Same by-name scheme as the other enums, so an IntakeStatus no longer defined reads back as
     * null.
     */
    @TypeConverter fun intakeStatusToString(v: IntakeStatus?): String? = v?.name
    @TypeConverter fun stringToIntakeStatus(s: String?): IntakeStatus? =
        s?.let { runCatching { IntakeStatus.valueOf(it) }.getOrNull() }
}
