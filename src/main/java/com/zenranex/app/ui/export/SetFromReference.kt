package com.zenranex.app.ui.export

import java.time.LocalDate

/**
 * Receiver must be an ExportViewModel or invoke throws ClassCastException.
 */
internal class SetFromReference(private val receiver: Any?) : (LocalDate) -> Unit {
    override operator fun invoke(p1: LocalDate) {
        (receiver as ExportViewModel).setFrom(p1)
    }
}
