package com.zenranex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenranex.app.Graph

/**
 * Действие «Больше не напоминать» тихого напоминания: выключает его так же, как переключатель
 * на экране аккаунта, и убирает уведомление.
 */
class QuietReminderStopReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Graph.prefs.quietReminderEnabled = false
        QuietReminderNotification.hide(context)
    }
}
