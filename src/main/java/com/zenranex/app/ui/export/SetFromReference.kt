package com.zenranex.app.ui.export

import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver must be an ExportViewModel or invoke throws ClassCastException; the descriptor must
 * match setFrom.
 */
internal class SetFromReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    ExportViewModel::class.java,
    "setFrom",
    "setFrom(Ljava/time/LocalDate;)V",
    0,
), (LocalDate) -> Unit {
    public override operator fun invoke(p1: LocalDate) {
        (this.receiver as ExportViewModel).setFrom(p1)
    }
}
