package com.zenranex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * После перезагрузки или обновления приложения заново ставит будильники
 * о приёме. Перепланирование идёт в фоне через `goAsync`, а `PendingResult`
 * завершается, когда оно закончится.
 */
class BootReceiver : BroadcastReceiver() {
    // Свой скоуп на IO: перепланирование не выполняется в главном потоке.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED,
                -> {
                // goAsync keeps the broadcast alive after onReceive returns, and finally calls
                // finish even if rescheduling throws.
                val pending = goAsync()
                scope.launch {
                    try {
                        MedicationAlarms.rescheduleNow(context)
                    } finally {
                        pending.finish()
                    }
                }
                // Заодно планируем фоновую проверку через WorkManager.
                ReminderWorker.schedule(context)
            }
        }
    }
}
