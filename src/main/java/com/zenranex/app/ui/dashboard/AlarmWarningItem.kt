/*
 * Draws the alarm warning banner as one lazy-grid item, wiring its fix action to set the shared
 * showRequirements flag and its dismiss action to record a dismissal for this pet and alarm.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.zenranex.app.data.alerts.AlertDismissals
import com.zenranex.app.ui.common.AlarmWarning
import com.zenranex.app.ui.common.AlarmWarningBanner

private class AlarmWarningItem(
    private val alarmWarning: AlarmWarning,
    private val petId: Long,
    private val dismissals: AlertDismissals,
    private val alarmId: String,
    private val showRequirements: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Remembered with no keys, so this lambda keeps the MutableState captured on first
        // composition.
        val onAllowAlarms = remember { { showRequirements.value = true } }
        // Keyed on all three captured values, so a new lambda is built whenever any of them
        // changes.
        val onDismissAlarm = remember(petId, dismissals, alarmId) { { dismissals.dismiss(petId, alarmId) } }
        // The warning's level must be non-null; otherwise the !! throws during composition.
        AlarmWarningBanner(
            level = alarmWarning.level!!,
            missing = alarmWarning.missing,
            onFix = onAllowAlarms,
            onDismiss = onDismissAlarm,
        )
    }
}
