/*
 * Draws one reminder cell in a lazy grid. The grid calls the boxed invoke, which unboxes its
 * arguments and forwards them to the primitive overload. That overload folds the caller's changed
 * bits with the composer's checks of scope and index to decide whether to skip. If it does not
 * skip, it reads the Reminder at index and remembers a DismissReminderAction built from
 * dismissals, petId and that reminder. It then calls DashboardScreenKt.ReminderCard with the
 * reminder, the treatments callback and the remembered dismiss action.
 */
package com.zenranex.app.ui.dashboard;

import androidx.compose.foundation.lazy.grid.LazyGridItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.zenranex.app.data.alerts.AlertDismissals;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Lambda;

import ru.zalravik.shared.Reminder;

/** Grid item content for reminders: one ReminderCard per reminder. */
public final class ReminderItemContent extends Lambda<Unit>
        implements Function4<LazyGridItemScope, Integer, Composer, Integer, Unit> {
    final List<?> items;
    final Function0<Unit> onOpenTreatments;
    final AlertDismissals dismissals;
    /**
     * This value is part of every remembered dismiss action, so changing it rebuilds the action.
     */
    final long petId;

    public ReminderItemContent(List<?> items, Function0<Unit> onOpenTreatments, AlertDismissals dismissals,
            long petId) {
        super(4);
        this.items = items;
        this.onOpenTreatments = onOpenTreatments;
        this.dismissals = dismissals;
        this.petId = petId;
    }

    @Override
    public Unit invoke(LazyGridItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public final void invoke(LazyGridItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq");
        int dirty;
        // When the caller gives no state for the scope, the composer is asked: 4 means changed and
        // 2 means unchanged. The index uses bits 32 and 16 the same way.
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
            // Reached only when dirty masked with 0x93 equals 146 (0x92). For example, with
            // changed 0 and nothing new, dirty is 18, which does not match, so the caller must
            // also supply bit 128.
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(699646206, dirty, -1,
                        "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)");
            }
            // Throws if index is outside items or the element is not a Reminder.
            Reminder reminder = (Reminder) items.get(index);
            composer.startReplaceGroup(-877066302);
            // The treatments callback goes straight to ReminderCard and is not part of the
            // remembered action.
            Function0<Unit> openTreatments = onOpenTreatments;
            composer.startReplaceGroup(-1690855544);
            // Object inputs are compared with changedInstance and the long with changed. The
            // non-short-circuit | runs all three checks on every pass.
            boolean invalid = composer.changedInstance(dismissals) | composer.changed(petId)
                    | composer.changedInstance(reminder);
            // Remembered dismiss action, rebuilt only when its inputs change.
            Object dismiss = composer.rememberedValue();
            // On the first composition the slot holds the Empty sentinel, so the action is built
            // even when no input changed.
            if (invalid || dismiss == Composer.Companion.getEmpty()) {
                dismiss = new DismissReminderAction(dismissals, petId, reminder);
                composer.updateRememberedValue(dismiss);
            }
            Function0<Unit> onDismiss = (Function0<Unit>) dismiss;
            composer.endReplaceGroup();
            DashboardScreenKt.ReminderCard(reminder, openTreatments, onDismiss, composer, 0, 0);
            // This ends the outer group after the inner group has closed, keeping the groups in
            // reverse order of opening.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
