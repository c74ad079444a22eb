package com.zenranex.app.ui.export

import java.time.LocalDate

/**
 * Hands the picked date to [ExportViewModel.setFrom] wherever a (LocalDate) -> Unit is needed.
 */
internal class SetFromReference(private val receiver: ExportViewModel) : (LocalDate) -> Unit {
    override operator fun invoke(date: LocalDate) {
        receiver.setFrom(date)
    }
}
