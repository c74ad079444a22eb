/*
 * Shows the ongoing workout notification for an ActiveSession, and removes it when the session
 * ends. Every call to build first calls ensureChannel, so the channel exists before anything is
 * posted. showOngoing posts under the fixed ONGOING_ID, so each new call replaces the previous
 * notification instead of adding one. hideOngoing cancels that same id. distanceText supplies the
 * distance shown in the text of sessions that track location.
 */
package com.zenranex.app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenranex.app.MainActivity
import com.zenranex.app.R
import com.zenranex.app.data.activity.ActiveSession
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Постоянное уведомление идущей тренировки. Для прогулки это уведомление
 * foreground-сервиса трекинга (тот же [ONGOING_ID]); нажатие открывает экран сессии.
 */
object ActivityNotifications {
    const val CHANNEL = "activity_session"

    /** Id уведомления и foreground-сервиса трекинга. */
    const val ONGOING_ID = 5100

    /**
     * Creating a channel whose id already exists does not add a second channel, so build can call
     * this on every update.
     */
    fun ensureChannel(context: Context) {
        // When the system service is unavailable, nothing is created and the method simply
        // returns.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Тихий канал: уведомление обновляется с каждой точкой трека.
        val channel = NotificationChannel(
            CHANNEL,
            "Тренировка",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Идущая прогулка или игра"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * When petName is null, the title is just the session kind's title; otherwise " — " and the
     * name are appended to it.
     */
    fun build(context: Context, session: ActiveSession, petName: String?): Notification {
        ensureChannel(context)
        // The fixed request code combined with FLAG_UPDATE_CURRENT makes every rebuild reuse one
        // PendingIntent and refresh its extras. It does not stack new ones.
        val open = PendingIntent.getActivity(
            context,
            ONGOING_ID,
            Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(MainActivity.EXTRA_ACTIVITY_SESSION, true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Sessions that track location show the distance travelled so far; all other sessions only
        // remind that the timer keeps running.
        val text = if (session.kind.tracksLocation) {
            "Пройдено: ${distanceText(session.distanceMeters)}"
        } else {
            "Время идёт, даже если свернуть приложение"
        }
        // setOnlyAlertOnce keeps the frequent re-posts of the same id from alerting the user
        // again.
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(session.kind.title + petName?.let { " — $it" }.orEmpty())
            .setContentText(text)
            // Часы в шторке считают от старта сессии.
            .setWhen(session.startedAt)
            .setUsesChronometer(true)
            .setShowWhen(true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(open)
            .build()
    }

    fun showOngoing(context: Context, session: ActiveSession, petName: String?) {
        // When posting is not allowed, nothing is shown. Any exception thrown by notify is
        // dropped, so the caller's session logic carries on.
        if (!Notifications.canPost(context)) return
        runCatching { NotificationManagerCompat.from(context).notify(ONGOING_ID, build(context, session, petName)) }
    }

    /**
     * No permission check is needed here, because cancelling an id that isn't shown has no effect.
     */
    fun hideOngoing(context: Context) {
        NotificationManagerCompat.from(context).cancel(ONGOING_ID)
    }

    /** «850 м» до километра, дальше «1,2 км». */
    fun distanceText(meters: Double): String =
        if (meters < 1000) "${meters.roundToInt()} м"
        else String.format(Locale("ru"), "%.1f км", meters / 1000)
}
