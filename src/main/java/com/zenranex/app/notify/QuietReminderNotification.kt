/*
 * Posts a low-importance reminder to keep recording a pet's data during quiet stretches, and can
 * withdraw it. show returns early unless Notifications.canPost allows posting, and it creates the
 * channel before building because the builder names that channel. Tapping opens MainActivity. The
 * action button broadcasts to QuietReminderStopReceiver. The notification and both PendingIntents
 * share ID, so each show replaces the earlier one and hide clears it.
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

/**
 * Мягкое напоминание отмечать показатели, когда в приложение давно не заходили.
 */
object QuietReminderNotification {

    const val CHANNEL = "quiet_reminders"

    private const val ID = 90_001

    fun ensureChannel(context: Context) {
        // With no NotificationManager the method returns silently and no channel is created.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL,
            "Давно не заходили",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Напоминание отмечать показатели в спокойные дни"
        }
        // Calling this again with the same id keeps the user's existing channel settings, so
        // running it on every show is harmless.
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context) {
        if (!Notifications.canPost(context)) return
        ensureChannel(context)

        // With a fixed request code, FLAG_UPDATE_CURRENT reuses a single PendingIntent for each
        // kind, which keeps the activity and broadcast intents apart.
        val open = PendingIntent.getActivity(
            context,
            ID,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getBroadcast(
            context,
            ID,
            Intent(context, QuietReminderStopReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val text = "Неделю не заходили — и это хорошо: значит, поводов не было. " +
            "Но спокойные дни тоже стоит отмечать: как дышит, сколько ест, сколько весит. " +
            "Тогда будет с чем сравнить, если что-то изменится."
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Как дела у питомца?")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            // Низкий приоритет: не будим, только ложится в шторку.
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            .setAutoCancel(true)
            .addAction(0, "Больше не напоминать", stop)
            .build()
        NotificationManagerCompat.from(context).notify(ID, notification)
    }

    fun hide(context: Context) {
        // Cancels only this reminder and leaves other notifications in place.
        NotificationManagerCompat.from(context).cancel(ID)
    }
}
