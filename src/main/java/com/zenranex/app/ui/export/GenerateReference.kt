package com.zenranex.app.ui.export

/**
 * Zero-argument reference to [ExportViewModel.generate], usable wherever a () -> Unit is needed.
 */
internal class GenerateReference(private val receiver: ExportViewModel) : () -> Unit {
    override operator fun invoke() {
        receiver.generate()
    }
}
