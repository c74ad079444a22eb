package com.zenranex.app.ui.export

import java.time.LocalDate

/**
 * Hands the picked date to [ExportViewModel.setTo] wherever a (LocalDate) -> Unit is needed.
 */
internal class SetToReference(private val receiver: ExportViewModel) : (LocalDate) -> Unit {
    override operator fun invoke(date: LocalDate) {
        receiver.setTo(date)
    }
}
