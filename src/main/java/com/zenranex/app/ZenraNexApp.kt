package com.zenranex.app

import android.app.Application
import androidx.work.Configuration
import com.zenranex.app.notify.ActivityNotifications
import com.zenranex.app.notify.MedicationAlarms
import com.zenranex.app.notify.MedicationNotifications
import com.zenranex.app.notify.Notifications
import com.zenranex.app.notify.ReminderWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** App-scoped singletons live in [Graph]; this hosts the one-shot startup side effects. */
class ZenraNexApp : Application(), Configuration.Provider {

    /**
     * WorkManager initialises itself from this on its first use (ReminderWorker.schedule below)
     * when no startup provider has done it already.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob, so a failing child does not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Runs first, since every step below reads from Graph.
        Graph.init(this)
        Notifications.ensureChannel(this)
        // The medication channels exist before any alarm can fire; medication
        // alarms are re-armed on every process start below.
        MedicationNotifications.ensureChannels(this)
        ActivityNotifications.ensureChannel(this)
        ReminderWorker.schedule(this)
        // One coroutine, so these steps run in order off the main thread. Alarms are rescheduled
        // only after the dose-time migration has finished.
        scope.launch {
            // Move SharedPreferences-era dose-time setups over.
            Graph.slotTimes.migrateFromPrefs()
            // Finish deletions whose undo window has run out.
            Graph.repository.finalizeExpiredDeletions()
            // Split legacy pulse rows out of their old records.
            Graph.repository.splitLegacyPulse()
            // Move pet photos to content-addressed storage.
            Graph.petPhotos.migrateToHashes()
            MedicationAlarms.rescheduleNow(this@ZenraNexApp)
        }
    }
}
