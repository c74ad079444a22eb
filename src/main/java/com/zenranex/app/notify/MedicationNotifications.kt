/*
 * Posts one combined notification per dose slot and a test alarm, and can cancel either. show
 * groups the slot's doses per pet with buildLines. If any entry is critical, it switches to the
 * alarm channel and adds a full-screen intent. Each slot has a fixed notification id, so posting a
 * slot again replaces its earlier notification. Every posting method first checks
 * Notifications.canPost and then runs ensureChannels, so the channel ids passed to
 * NotificationCompat.Builder exist before use. dismiss and dismissTest cancel the same ids that
 * show and showTest post under.
 */
package com.zenranex.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenranex.app.MainActivity
import com.zenranex.app.R
import com.zenranex.app.ui.alarm.AlarmActivity
import ru.zalravik.shared.DoseSlot

/** Уведомления о приёме лекарств. */
object MedicationNotifications {
    const val CHANNEL_ALARM = "medication_alarm_v2"
    private const val CHANNEL_ALARM_LEGACY = "medication_alarm"
    private const val CHANNEL_REMINDER = "medication_reminder"
    /**
     * A slot's notification id is BASE_ID plus the slot's ordinal, e.g. ordinal 2 gives 4002. The
     * slot's activity PendingIntents add a further 3000 or 4000 to keep their request codes apart.
     */
    private const val BASE_ID = 4000
    /**
     * Id of the test notification; its two PendingIntents use request codes 4100 and 4101.
     */
    private const val TEST_ID = 4099

    data class DoseLine(
        val petId: Long,
        val petName: String,
        val medicationName: String,
        val doseText: String,
        val critical: Boolean,
    )

    /**
     * Runs before every post. Re-creating an existing channel id updates only its name and
     * description and leaves sound and vibration as first created, so new sound settings only
     * apply under an id not yet created.
     */
    fun ensureChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        /**
         * runCatching keeps a failed deletion from stopping the channel creation below.
         */
        runCatching { manager.deleteNotificationChannel(CHANNEL_ALARM_LEGACY) }
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALARM,
                "Критичные лекарства",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Громкое напоминание о препаратах, пропуск которых опасен"
                // The alarm channel itself plays no sound and does not vibrate.
                setSound(null, null)
                enableVibration(false)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_REMINDER,
                "Приём лекарств",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Обычное напоминание о плановом приёме"
                enableVibration(true)
            },
        )
    }

    /**
     * groupBy keeps pets in first-appearance order, and a blank pet name falls back to the
     * placeholder. Example: Rex/A/1 tab, blank/B/2 ml and Rex/C/0.5 give "Rex: A — 1 tab, C — 0.5"
     * and "Питомец: B — 2 ml".
     */
    fun buildLines(entries: List<DoseLine>): List<String> =
        entries
            .groupBy { it.petName.ifBlank { "Питомец" } }
            .map { (petName, doses) ->
                "$petName: " + doses.joinToString(", ") { "${it.medicationName} — ${it.doseText}" }
            }

    fun show(context: Context, slot: DoseSlot, entries: List<DoseLine>) {
        // An empty list posts nothing, and without the notification permission the call returns
        // silently.
        if (entries.isEmpty()) return
        if (!Notifications.canPost(context)) return
        ensureChannels(context)

        // A single critical entry lifts the whole slot notification to the alarm channel, high
        // priority, alarm category and a full-screen intent.
        val critical = entries.any { it.critical }
        val lines = buildLines(entries)
        val channel = if (critical) CHANNEL_ALARM else CHANNEL_REMINDER
        val title =
            if (critical) "Пора дать лекарство · ${slot.title}"
            else "Приём лекарств · ${slot.title}"

        // The collapsed text joins all per-pet lines with " · ", while InboxStyle shows each line
        // on its own row when expanded.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(lines.joinToString(" · "))
            .setStyle(NotificationCompat.InboxStyle().also { style ->
                lines.forEach { style.addLine(it) }
            })
            .setPriority(if (critical) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (critical) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openConfirmation(context, slot))
            .addAction(0, "Принято", action(context, slot, MedicationAlarms.ACTION_TAKEN))
            .addAction(0, "Отложить 15 мин", action(context, slot, MedicationAlarms.ACTION_SNOOZE))

        if (critical) {
            builder.setFullScreenIntent(fullScreenIntent(context, slot), true)
        }

        // runCatching discards any exception thrown by notify, so a failed post leaves no trace.
        runCatching { NotificationManagerCompat.from(context).notify(BASE_ID + slot.ordinal, builder.build()) }
    }

    fun showTest(context: Context) {
        if (!Notifications.canPost(context)) return
        ensureChannels(context)
        val stopIntent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = MedicationAlarms.ACTION_TEST_STOP
        }
        // The stop button and the delete intent share this broadcast, so swiping the test away
        // acts like tapping "Выключить".
        val stopPending = PendingIntent.getBroadcast(
            context,
            TEST_ID + 1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // One activity PendingIntent serves as both the tap target and the full-screen intent.
        val fullScreenPending = PendingIntent.getActivity(
            context,
            TEST_ID + 2,
            AlarmActivity.testIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val testText = "Слышно и видно — значит, напоминание о критичном лекарстве тоже дойдёт. В дневник ничего не записано."
        val notification = NotificationCompat.Builder(context, CHANNEL_ALARM)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Проверка будильника")
            .setContentText(testText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(testText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(fullScreenPending)
            .setFullScreenIntent(fullScreenPending, true)
            .addAction(0, "Выключить", stopPending)
            .setDeleteIntent(stopPending)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(TEST_ID, notification) }
    }

    fun dismissTest(context: Context) {
        runCatching { NotificationManagerCompat.from(context).cancel(TEST_ID) }
    }

    fun dismiss(context: Context, slot: DoseSlot) {
        runCatching { NotificationManagerCompat.from(context).cancel(BASE_ID + slot.ordinal) }
    }

    /**
     * The request code is the action string's hashCode plus the slot ordinal. Extras do not count
     * when PendingIntents are matched, so without a per-slot code two slots with the same action
     * would match, and FLAG_UPDATE_CURRENT would overwrite one slot extra with the other.
     */
    private fun action(context: Context, slot: DoseSlot, actionName: String): PendingIntent {
        val intent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = actionName
            putExtra(MedicationAlarms.EXTRA_SLOT, slot.name)
        }
        return PendingIntent.getBroadcast(
            context,
            actionName.hashCode() + slot.ordinal,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun fullScreenIntent(context: Context, slot: DoseSlot): PendingIntent =
        PendingIntent.getActivity(
            context,
            BASE_ID + 3000 + slot.ordinal,
            AlarmActivity.intent(context, slot),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    /**
     * The request code, 8000 plus the ordinal, keeps each slot's intent separate, because intents
     * that differ only in the slot extra would otherwise match and share extras.
     */
    private fun openConfirmation(context: Context, slot: DoseSlot): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_DOSE_SLOT, slot.name)
        }
        return PendingIntent.getActivity(
            context,
            BASE_ID + 4000 + slot.ordinal,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
