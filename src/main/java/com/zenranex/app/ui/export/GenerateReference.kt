package com.zenranex.app.ui.export

/**
 * Zero-argument reference to generate(); receiver must be an ExportViewModel or invoke throws.
 */
internal class GenerateReference(private val receiver: Any?) : () -> Unit {
    override operator fun invoke() {
        (receiver as ExportViewModel).generate()
    }
}
