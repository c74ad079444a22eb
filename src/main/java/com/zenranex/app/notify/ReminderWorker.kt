package com.zenranex.app.notify

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.zenranex.app.Graph
import com.zenranex.app.domain.QuietReminder
import com.zenranex.app.domain.Reminders

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * Каждое утро в [NOTIFY_AT] показывает в шторке напоминания на сегодня.
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Compared as an ISO date string in the device time zone, so two runs on the same calendar
        // day show the list once.
        val today = LocalDate.now()
        // Сегодня уже отработали — повторно не показываем.
        if (Graph.prefs.lastReminderRun == today.toString()) return Result.success()

        val reminders = try {
            Graph.repository.allReminders(today)
        } catch (t: Throwable) {
            // lastReminderRun stays unset here, so the retry shows this morning's list.
            return Result.retry()
        }

        reminders.filter(Reminders::shouldNotifyToday)
            .forEach { Notifications.show(applicationContext, it) }
        // Отмечаем день показа только когда дошли до списка: сбой выше → повтор,
        // а не тихо потерянное утро.
        Graph.prefs.lastReminderRun = today.toString()

        // Runs after the day is marked, so a second run on the same day returns early and never
        // reaches this check.
        notifyIfQuiet()
        return Result.success()
    }

    private suspend fun notifyIfQuiet() {
        val prefs = Graph.prefs
        if (!QuietReminder.due(
                enabled = prefs.quietReminderEnabled,
                lastOpenedAt = prefs.lastOpenedAt,
                lastRecordAt = Graph.repository.lastDataChangeAt(),
                lastRemindedAt = prefs.lastQuietReminderAt,
            )
        ) return

        QuietReminderNotification.show(applicationContext)
        // Stored after showing; QuietReminder.due reads it as lastRemindedAt on later runs.
        prefs.lastQuietReminderAt = System.currentTimeMillis()
    }

    companion object {
        private const val WORK_NAME = "care_reminders_daily"
        private val NOTIFY_AT: LocalTime = LocalTime.of(10, 0)

        /**
         * Ставит ежедневную работу с первым запуском в ближайшее [NOTIFY_AT];
         * уже поставленная цепочка обновляется (UPDATE).
         */
        fun schedule(context: Context) {
            val now = LocalDateTime.now()
            val firstRun = now.toLocalDate().atTime(NOTIFY_AT)
                .let { scheduled -> if (scheduled.isAfter(now)) scheduled else scheduled.plusDays(1) }
            // Rounds down to whole minutes, floored at 1: at 09:59:30 the 30 seconds become 0, so
            // the delay is 1. At 10:00 sharp isAfter is false and the run moves to tomorrow; at
            // 10:30 the delay is 1410 minutes.
            val initialDelay = Duration.between(now, firstRun).toMinutes().coerceAtLeast(1)

            val request = PeriodicWorkRequestBuilder<ReminderWorker>(1, TimeUnit.DAYS)
                .setInitialDelay(initialDelay, TimeUnit.MINUTES)
                .build()

            // Unique by WORK_NAME, so repeated calls never add a second daily chain; UPDATE
            // changes the existing one in place.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }
    }
}
