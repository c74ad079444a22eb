/*
 * Posts care reminders built from Reminder objects on one default-importance channel. Also holds
 * the notification-permission check that the medication notifications rely on. show checks
 * canPost, ensures the channel exists and then posts a notification whose tap opens MainActivity
 * with the reminder's pet id.
 */
package com.zenranex.app.notify

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenranex.app.MainActivity
import com.zenranex.app.R
import ru.zalravik.shared.Reminder
import ru.zalravik.shared.Severity

object Notifications {
    const val CHANNEL_CARE = "care_reminders"

    /**
     * Creating a channel whose id already exists adds no duplicate, so this can run before every
     * post.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_CARE,
            "Вакцинация и обработки",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Напоминания о прививках и антипаразитарных обработках"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * True only when POST_NOTIFICATIONS is granted; every posting method shown returns early when
     * it is false.
     */
    fun canPost(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    fun show(context: Context, reminder: Reminder) {
        if (!canPost(context)) return
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_PET_ID, reminder.petId)
        }
        // reminder.notificationId is both the request code and the notification id, so posting a
        // reminder again with the same id replaces the earlier notification and its pet id extra.
        val pending = PendingIntent.getActivity(
            context,
            reminder.notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_CARE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(reminder.title + " · " + reminder.petName)
            .setContentText(reminder.message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(reminder.message))
            .setPriority(
                if (reminder.severity == Severity.INFO) NotificationCompat.PRIORITY_DEFAULT
                else NotificationCompat.PRIORITY_HIGH,
            )
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception from notify is swallowed by runCatching.
        runCatching { NotificationManagerCompat.from(context).notify(reminder.notificationId, notification) }
    }
}
