/*
 * Converts local entities to wire sync objects and back. The toSync functions turn
 * epoch-millisecond fields into ISO-8601 instant strings, enums into their constant names and
 * local dates into ISO strings, and they send the stored server timestamp as baseUpdatedAt. The
 * toEntity functions reverse this: they return null when an enum name or required timestamp does
 * not parse, keep the given local id (or 0), and build SyncMeta from the wire updatedAt and
 * deletedAt. Callers supply the parent's local ids or wire uuids, because the wire objects link
 * parents by uuid while entities use numeric ids.
 */
package com.zenranex.app.data.sync

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.IntakeStatus
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.MedicationIntake
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.PetDashboard
import com.zenranex.app.data.entity.Sex
import com.zenranex.app.data.entity.SlotTime
import com.zenranex.app.data.entity.SyncMeta
import com.zenranex.app.data.entity.Treatment

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

import ru.zalravik.protocol.DashboardSync
import ru.zalravik.protocol.IntakeSync
import ru.zalravik.protocol.MedicationSync
import ru.zalravik.protocol.PetSync
import ru.zalravik.protocol.RecordSync
import ru.zalravik.protocol.SlotTimeSync
import ru.zalravik.protocol.TreatmentSync
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseUnit
import ru.zalravik.shared.IntervalKind
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species
import ru.zalravik.shared.TreatmentType

/** entity → wire и обратно. */

private fun Long.asInstant(): String = Instant.ofEpochMilli(this).toString()

// Unparseable or missing timestamps map to null.
private fun String?.asMillis(): Long? =
    this?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

// ── Pet ──
fun Pet.toSync() = PetSync(
    uuid = sync.uuid,
    name = name,
    species = species.name, // = shared.Species
    breed = breed,
    sex = sex.name,
    birthDate = birthDate?.toString(),
    photoHash = photoHash,
    note = note,
    createdAt = createdAt.asInstant(),
    deleteRequestedAt = deleteRequestedAt?.asInstant(),
    owner = owner,
    sharedBy = sharedBy,
    updatedAt = sync.updatedAt.asInstant(),
    deletedAt = sync.deletedAt?.asInstant(),
    baseUpdatedAt = sync.serverUpdatedAt,
)

/**
 * Returns null when species or sex does not exactly and case-sensitively match a constant name,
 * the same string toSync writes with .name, so a round trip keeps the value. An unparseable
 * birthDate or deleteRequestedAt becomes null rather than rejecting the pet.
 */
fun PetSync.toEntity(local: Pet?): Pet? {
    val sp = Species.entries.find { it.name == species } ?: return null
    val sx = Sex.entries.find { it.name == sex } ?: return null
    // createdAt tries three sources in order: the parsed wire value, then local.createdAt, then
    // the current time. So a malformed createdAt with no local pet gets the time of mapping. In
    // SyncMeta, updatedAt millis fall back to now when unparseable, and the raw wire updatedAt
    // string is kept as the last argument.
    return Pet(
        id = local?.id ?: 0,
        name = name,
        species = sp,
        breed = breed,
        sex = sx,
        birthDate = birthDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        photoHash = photoHash,
        deleteRequestedAt = deleteRequestedAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
        owner = owner,
        sharedBy = sharedBy,
        note = note,
        createdAt = createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            ?: local?.createdAt ?: System.currentTimeMillis(),
        sync = SyncMeta(uuid, updatedAt.asMillis() ?: System.currentTimeMillis(), deletedAt.asMillis(), false, updatedAt),
    )
}

// ── Record ──
fun HealthRecord.toSync(petUuid: String) = RecordSync(
    uuid = sync.uuid,
    petUuid = petUuid,
    metric = metric.key,
    measuredAt = timestamp.asInstant(),
    value1 = value1,
    value2 = value2,
    value3 = value3,
    textValue = textValue,
    note = note,
    updatedAt = sync.updatedAt.asInstant(),
    deletedAt = sync.deletedAt?.asInstant(),
    baseUpdatedAt = sync.serverUpdatedAt,
)

/**
 * The incoming author is copied into the entity, although HealthRecord.toSync does not send one.
 * The id is reused from local when given, so the existing row keeps its identity.
 */
fun RecordSync.toEntity(petId: Long, local: HealthRecord?): HealthRecord? {
    val m = MetricType.fromKey(metric) ?: return null
    // Unlike the optional timestamps elsewhere, a missing or unparseable measuredAt drops the
    // whole record, since timestamp is required.
    val measured = measuredAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return null
    return HealthRecord(
        id = local?.id ?: 0,
        petId = petId,
        metric = m,
        timestamp = measured,
        value1 = value1, value2 = value2, value3 = value3,
        textValue = textValue,
        note = note,
        author = author,
        sync = SyncMeta(uuid, updatedAt.asMillis() ?: System.currentTimeMillis(), deletedAt.asMillis(), false, updatedAt),
    )
}

// ── Medication ──
fun Medication.toSync(petUuid: String) = MedicationSync(
    uuid = sync.uuid,
    petUuid = petUuid,
    name = name,
    doseAmount = doseAmount,
    doseUnit = doseUnit.name,
    slots = slots,
    everyNDays = everyNDays,
    startDate = startDate.toString(),
    endDate = endDate?.toString(),
    critical = critical,
    note = note,
    updatedAt = sync.updatedAt.asInstant(),
    deletedAt = sync.deletedAt?.asInstant(),
    baseUpdatedAt = sync.serverUpdatedAt,
)

/**
 * Requires a known doseUnit name and a parseable startDate. A bad endDate only becomes null, so
 * the medication is read as having no end.
 */
fun MedicationSync.toEntity(petId: Long, local: Medication?): Medication? {
    val unit = DoseUnit.entries.find { it.name == doseUnit } ?: return null
    // The `?: return null` inside the startDate argument returns from toEntity before any
    // Medication is built. The slots and everyNDays values pass through unchanged.
    return Medication(
        id = local?.id ?: 0,
        petId = petId,
        name = name,
        doseAmount = doseAmount,
        doseUnit = unit,
        slots = slots,
        everyNDays = everyNDays,
        startDate = runCatching { LocalDate.parse(startDate) }.getOrNull() ?: return null,
        endDate = endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
        critical = critical,
        note = note,
        sync = SyncMeta(uuid, updatedAt.asMillis() ?: System.currentTimeMillis(), deletedAt.asMillis(), false, updatedAt),
    )
}

// ── Intake ──
fun MedicationIntake.toSync(medicationUuid: String, petUuid: String) = IntakeSync(
    uuid = sync.uuid,
    medicationUuid = medicationUuid,
    petUuid = petUuid,
    dueAt = dueAt.asInstant(),
    slot = slot.name,
    takenAt = takenAt?.asInstant(),
    status = status.name,
    doseAmount = doseAmount,
    doseUnit = doseUnit.name,
    note = note,
    updatedAt = sync.updatedAt.asInstant(),
    deletedAt = sync.deletedAt?.asInstant(),
    baseUpdatedAt = sync.serverUpdatedAt,
)

/**
 * Four fields can reject the intake: slot, doseUnit and status must match constant names, and
 * dueAt must parse. takenAt is optional and becomes null when it is bad.
 */
fun IntakeSync.toEntity(medicationId: Long, petId: Long, local: MedicationIntake?): MedicationIntake? {
    val sl = DoseSlot.entries.find { it.name == slot } ?: return null
    val un = DoseUnit.entries.find { it.name == doseUnit } ?: return null
    val st = IntakeStatus.entries.find { it.name == status } ?: return null
    // medicationId and petId come from the caller, not the wire object, which carries only uuids.
    return MedicationIntake(
        id = local?.id ?: 0,
        medicationId = medicationId,
        petId = petId,
        dueAt = dueAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return null,
        slot = sl,
        takenAt = takenAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
        status = st,
        doseAmount = doseAmount, doseUnit = un,
        note = note,
        sync = SyncMeta(uuid, updatedAt.asMillis() ?: System.currentTimeMillis(), deletedAt.asMillis(), false, updatedAt),
    )
}

// ── Treatment ──
fun Treatment.toSync(petUuid: String) = TreatmentSync(
    uuid = sync.uuid,
    petUuid = petUuid,
    type = type.name,
    date = date.toString(),
    product = product,
    dose = dose,
    intervalKind = intervalKind.name,
    intervalWeeks = intervalWeeks,
    note = note,
    updatedAt = sync.updatedAt.asInstant(),
    deletedAt = sync.deletedAt?.asInstant(),
    baseUpdatedAt = sync.serverUpdatedAt,
)

/**
 * Both enum names and the ISO date must parse, otherwise null is returned. intervalWeeks is copied
 * as is, whatever intervalKind holds.
 */
fun TreatmentSync.toEntity(petId: Long, local: Treatment?): Treatment? {
    val t = TreatmentType.entries.find { it.name == type } ?: return null
    val ik = IntervalKind.entries.find { it.name == intervalKind } ?: return null
    return Treatment(
        id = local?.id ?: 0,
        petId = petId,
        type = t,
        date = runCatching { LocalDate.parse(date) }.getOrNull() ?: return null,
        product = product,
        dose = dose,
        intervalKind = ik,
        intervalWeeks = intervalWeeks,
        note = note,
        sync = SyncMeta(uuid, updatedAt.asMillis() ?: System.currentTimeMillis(), deletedAt.asMillis(), false, updatedAt),
    )
}

// ── Dashboard ──
fun PetDashboard.toSync(petUuid: String) = DashboardSync(
    petUuid = petUuid,
    metrics = metrics,
    updatedAt = updatedAt.asInstant(),
    baseUpdatedAt = serverUpdatedAt,
)

/**
 * Never returns null. An unparseable updatedAt falls back to the current time, and the fourth
 * argument is always false, as in every SyncMeta built here.
 */
fun DashboardSync.toEntity(petId: Long) = PetDashboard(
    petId,
    metrics,
    updatedAt.asMillis() ?: System.currentTimeMillis(),
    false,
    updatedAt,
)

// ── SlotTime ──
fun SlotTime.toSync() = SlotTimeSync(
    slot = slot.name,
    at = at.toString(),
    updatedAt = updatedAt.asInstant(),
    baseUpdatedAt = serverUpdatedAt,
)

/**
 * Needs a known slot name and a time that LocalTime.parse accepts. toSync writes at.toString(), so
 * 08:30 goes out as "08:30" and parses back to the same value.
 */
fun SlotTimeSync.toEntity(): SlotTime? {
    val sl = DoseSlot.entries.find { it.name == slot } ?: return null
    // updatedAt falls back to now when unparseable. The raw string is kept last, as in the other
    // mappers.
    return SlotTime(
        sl,
        runCatching { LocalTime.parse(at) }.getOrNull() ?: return null,
        updatedAt.asMillis() ?: System.currentTimeMillis(),
        false,
        updatedAt,
    )
}
