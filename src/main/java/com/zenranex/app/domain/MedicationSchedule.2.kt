package com.zenranex.app.domain

import com.zenranex.app.data.entity.MedicationIntake
import java.time.ZoneId
import ru.zalravik.shared.DoseIdentity
import ru.zalravik.shared.DoseKey

/** A planned dose's identity — built the same way as the intake's [DoseKey], so the two can be matched. */
fun ScheduledDose.key(zone: ZoneId = ZoneId.systemDefault()): DoseKey<Long> =
    DoseIdentity.of(medication.id, dueAt, slot, zone)

/** A recorded intake's identity. */
fun MedicationIntake.key(zone: ZoneId = ZoneId.systemDefault()): DoseKey<Long> =
    DoseIdentity.of(medicationId, dueAt, slot, zone)
