/*
 * Collects the permissions and settings that an alarm-style medication reminder depends on into a
 * Status listing the absent ones, and maps each absent item to a system settings Intent. check
 * runs the probes in a fixed order, so missing keeps that order: notifications or channel sound,
 * exact alarms, full-screen, overlay, then battery. A caller can use Status.ready as a single
 * gate, then walk missing and pass each item to settingsIntent to open the matching screen.
 * Nothing is kept between calls, and every probe queries the system services afresh.
 */
package com.zenranex.app.notify

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

/**
 * Проверяет, выдано ли телефоном всё, что нужно, чтобы напоминание о приёме
 * звенело как будильник, и подсказывает экран настроек для каждого пункта.
 *
 * Каждая проверка перехватывает любые исключения сама и в этом случае
 * возвращает значение по умолчанию.
 */
object AlarmReadiness {

    /**
     * Holds the requirements in the order check found them, and NOTIFICATIONS and CHANNEL_AUDIBLE
     * never appear together.
     */
    data class Status(val missing: List<AlarmRequirement>) {
        /**
         * An empty list gives true, while a list holding only OVERLAY gives false.
         */
        val ready: Boolean get() = missing.isEmpty()
    }

    fun check(context: Context): Status {
        val missing = mutableListOf<AlarmRequirement>()

        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) {
            missing += AlarmRequirement.NOTIFICATIONS
        } else if (isAlarmChannelSilenced(context)) {
            // Звук канала проверяется только тогда, когда уведомления
            // вообще разрешены.
            missing += AlarmRequirement.CHANNEL_AUDIBLE
        }

        if (!canScheduleExactAlarms(context)) {
            missing += AlarmRequirement.EXACT_ALARMS
        }

        if (!canUseFullScreenIntent(context)) {
            missing += AlarmRequirement.FULL_SCREEN
        }

        if (!canDrawOverlays(context)) {
            missing += AlarmRequirement.OVERLAY
        }

        if (!isBatteryUnrestricted(context)) {
            missing += AlarmRequirement.BATTERY_UNRESTRICTED
        }

        return Status(missing)
    }

    fun canScheduleExactAlarms(context: Context): Boolean {
        // Before Android 12, exact alarms need no user grant, so older devices always pass this
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return try {
            val am = context.getSystemService(AlarmManager::class.java)
            // If the AlarmManager is null, the comparison is false and the item counts as missing.
            am?.canScheduleExactAlarms() == true
        } catch (_: Throwable) {
            false
        }
    }

    fun canUseFullScreenIntent(context: Context): Boolean {
        // The full-screen intent grant only became revocable on Android 14, so older versions
        // pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return try {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.canUseFullScreenIntent() == true
        } catch (_: Throwable) {
            false
        }
    }

    fun canDrawOverlays(context: Context): Boolean = try {
        Settings.canDrawOverlays(context)
    } catch (_: Throwable) {
        false
    }

    fun isBatteryUnrestricted(context: Context): Boolean = try {
        val pm = context.getSystemService(PowerManager::class.java)
        pm?.isIgnoringBatteryOptimizations(context.packageName) == true
    } catch (_: Throwable) {
        // Unlike the other probes, a failure here counts as unrestricted, so this item is not
        // reported as missing.
        true
    }

    /** Если канал уже создан и его важность ниже DEFAULT — звук у канала отключён. */
    private fun isAlarmChannelSilenced(context: Context): Boolean {
        return try {
            // If the service is missing or the channel has not been created yet, the channel is
            // not reported as silenced.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return false
            val ch = nm.getNotificationChannel(MedicationNotifications.CHANNEL_ALARM) ?: return false
            ch.importance < NotificationManager.IMPORTANCE_DEFAULT
        } catch (_: Throwable) {
            false
        }
    }

    /** Экран настроек для каждого пункта свой; null, если на этой версии системы его нет. */
    fun settingsIntent(context: Context, requirement: AlarmRequirement): Intent? {
        return try {
            when (requirement) {
                // Both items open the same app notification settings screen.
                AlarmRequirement.NOTIFICATIONS, AlarmRequirement.CHANNEL_AUDIBLE ->
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                // Below Android 12 there is no exact-alarm screen, so null is returned.
                AlarmRequirement.EXACT_ALARMS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
                } else null
                AlarmRequirement.FULL_SCREEN -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
                } else null
                AlarmRequirement.OVERLAY -> Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:${context.packageName}"),
                )
                AlarmRequirement.BATTERY_UNRESTRICTED -> Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}"),
                )
            }
        } catch (_: Throwable) {
            // Any failure while building an Intent gives null, the same result as an unsupported
            // system version.
            null
        }
    }
}
