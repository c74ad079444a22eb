package com.zenranex.app.ui.meds

import com.zenranex.app.data.entity.Medication
import com.zenranex.app.domain.MissedDose
import java.time.LocalTime
import ru.zalravik.shared.DoseSlot

/**
 * Состояние вкладки «Лекарства».
 */
data class MedicationsState(
    val medications: List<Medication> = emptyList(),
    val today: List<DoseRow> = emptyList(),
    val missedRecently: List<MissedDose> = emptyList(),
    val slotTimes: Map<DoseSlot, LocalTime> = emptyMap(),
    val slotsConfigured: Boolean = true,
)
