package com.zenranex.app.domain

import com.zenranex.app.data.entity.Medication
import java.time.LocalDate
import ru.zalravik.shared.DoseSlot

/** A medication dose that was due in [slot] on [date] but never recorded. */
data class MissedDose(val medication: Medication, val slot: DoseSlot, val date: LocalDate)
