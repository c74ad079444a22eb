package com.zenranex.app.ui.doses

import com.zenranex.app.domain.ScheduledDose
import ru.zalravik.shared.DoseWindow

data class DoseItem(
    val dose: ScheduledDose,
    val taken: Boolean,
    /** Состояние окна точного времени — от него зависит [confirmable]. */
    val state: DoseWindow.State = DoseWindow.State.OPEN,
) {
    /**
     * Only OPEN allows confirmation; every other window state blocks it.
     */
    val confirmable: Boolean get() = state == DoseWindow.State.OPEN
}
