package com.zenranex.app.ui.export

import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be an ExportViewModel or invoke throws ClassCastException; the descriptor must
 * match setTo.
 */
internal class SetToReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    ExportViewModel::class.java,
    "setTo",
    "setTo(Ljava/time/LocalDate;)V",
    0,
), (LocalDate) -> Unit {
    public override operator fun invoke(p1: LocalDate) {
        (this.receiver as ExportViewModel).setTo(p1)
    }
}
