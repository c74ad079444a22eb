package com.zenranex.app.ui.meds

import com.zenranex.app.data.entity.MedicationIntake
import com.zenranex.app.domain.ScheduledDose

data class DoseRow(val dose: ScheduledDose, val intake: MedicationIntake?) {
    /**
     * A dose counts as done only when an intake record is attached.
     */
    val isDone: Boolean get() = intake != null
}
