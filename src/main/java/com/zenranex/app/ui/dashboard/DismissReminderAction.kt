/*
 * Function object that dismisses one reminder for one pet, taking the alert id from
 * Alerts.idOf(reminder).
 */
package com.zenranex.app.ui.dashboard

import com.zenranex.app.data.alerts.AlertDismissals
import com.zenranex.app.domain.Alerts

import ru.zalravik.shared.Reminder

internal class DismissReminderAction(
    private val dismissals: AlertDismissals,
    private val petId: Long,
    private val reminder: Reminder,
) : () -> Unit {
    override fun invoke() {
        dismissals.dismiss(petId, Alerts.idOf(reminder))
    }
}
