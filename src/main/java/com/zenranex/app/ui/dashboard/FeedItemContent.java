/*
 * Draws one feed cell in a lazy grid. The grid calls the boxed invoke, which unboxes its arguments
 * and hands them to the primitive overload. That overload combines the caller's changed bits with
 * the composer's own checks to decide whether it can skip. If it does not skip, it reads the
 * FeedEntry at index and remembers an OpenFeedEntryAction built from that entry and both
 * callbacks. It then passes that action to DashboardScreenKt.FeedRow as the click handler.
 */
package com.zenranex.app.ui.dashboard;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

/** Grid item content for the feed: one FeedRow per entry. */
public final class FeedItemContent extends Lambda<Unit>
        implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {
    final List<?> items;
    final Function1 onOpenMetric;
    final Function0<Unit> onOpenTreatments;

    public FeedItemContent(List<?> items, Function1 onOpenMetric, Function0<Unit> onOpenTreatments) {
        super(4);
        this.items = items;
        this.onOpenMetric = onOpenMetric;
        this.onOpenTreatments = onOpenTreatments;
    }

    @Override
    public Unit invoke(LazyGridItemScope scope, Integer index, Composer composer, Integer changed) {
        // Unboxing throws if index or changed arrives as null.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public final void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq");
        int dirty;
        // If the caller left bits 2 and 4 clear, the composer decides: 4 means the scope changed
        // and 2 means unchanged. The index is then marked in bits 16 and 32 the same way.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skip recomposition when neither the scope nor the index changed.
        if ((dirty & 0x93) == 146 && composer.getSkipping()) {
            // Runs only when dirty masked with 0x93 equals 146 (0x92), meaning bits 2, 16 and 128
            // are set and bit 1 is clear. With changed 0 and nothing new, dirty is 18, so skipping
            // also needs bit 128 from the caller.
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(699646206, dirty, -1,
                        "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)");
            }
            // Throws if index lies outside items or the element is not a FeedEntry.
            FeedEntry entry = (FeedEntry) items.get(index);
            composer.startReplaceGroup(-875533476);
            composer.startReplaceGroup(-1690804083);
            // The non-short-circuit | makes all three changed calls run on every pass.
            boolean invalid = composer.changed(entry) | composer.changed(onOpenMetric)
                    | composer.changed(onOpenTreatments);
            // Remembered click action, rebuilt only when its inputs change.
            Object action = composer.rememberedValue();
            if (invalid || action == Composer.Companion.getEmpty()) {
                action = new OpenFeedEntryAction(entry, onOpenMetric, onOpenTreatments);
                composer.updateRememberedValue(action);
            }
            Function0<Unit> onClick = (Function0<Unit>) action;
            composer.endReplaceGroup();
            DashboardScreenKt.FeedRow(entry, onClick, composer, 0);
            // Groups must close in reverse order of opening: the inner group ends before FeedRow
            // and the outer group ends here.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
