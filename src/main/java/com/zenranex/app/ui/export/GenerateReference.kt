package com.zenranex.app.ui.export

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to generate(); receiver must be an ExportViewModel or invoke throws.
 */
internal class GenerateReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    ExportViewModel::class.java,
    "generate",
    "generate()V",
    0,
), () -> Unit {
    public override operator fun invoke() {
        (this.receiver as ExportViewModel).generate()
    }
}
