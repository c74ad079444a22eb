/*
 * Schedules daily dose reminders and test signals through AlarmManager, each delivered as a
 * broadcast to MedicationAlarmReceiver. A slot's time comes from Graph.slotTimes, or its default
 * hour on the hour if none is stored. That time is moved to its next future occurrence and
 * converted to epoch millis in the system zone. Each slot has one PendingIntent, keyed by its
 * ordinal and the fire action, so scheduling, snoozing and cancelling a slot all act on the same
 * alarm.
 */
package com.zenranex.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import ru.zalravik.shared.DoseSlot

/**
 * Точные напоминания о приёме по времени слотов.
 *
 * Планируем на ближайшее плановое время слота; если время слота не задано,
 * берётся его час по умолчанию.
 */
object MedicationAlarms {

    const val ACTION_FIRE = "com.zenranex.app.MEDICATION_ALARM"
    const val ACTION_TAKEN = "com.zenranex.app.MEDICATION_TAKEN"
    const val ACTION_SNOOZE = "com.zenranex.app.MEDICATION_SNOOZE"
    const val ACTION_TEST = "com.zenranex.app.MEDICATION_ALARM_TEST"
    const val ACTION_TEST_STOP = "com.zenranex.app.MEDICATION_ALARM_TEST_STOP"
    const val EXTRA_SLOT = "slot"
    const val SNOOZE_MINUTES = 15L
    const val TEST_DELAY_SECONDS = 10L

    /**
     * Request code for the test broadcast, which also has its own action, so it is kept apart from
     * the per-slot fire intents.
     */
    private const val TEST_REQUEST = 9100

    suspend fun rescheduleNow(context: Context) {
        // All stored times are read once, then every slot is rescheduled, including slots with no
        // stored time.
        val times = Graph.slotTimes.all()
        DoseSlot.entries.forEach { slot ->
            val time = times[slot] ?: LocalTime.of(slot.defaultHour, 0)
            schedule(context, slot, time)
        }
    }

    suspend fun schedule(context: Context, slot: DoseSlot) {
        val time = Graph.slotTimes.all()[slot] ?: LocalTime.of(slot.defaultHour, 0)
        schedule(context, slot, time)
    }

    private fun schedule(context: Context, slot: DoseSlot, time: LocalTime) {
        val at = nextOccurrence(time)
        setAlarm(context, slot, at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    /**
     * Одноразовый сигнал через [TEST_DELAY_SECONDS] секунд. Возвращает, использован ли
     * точный AlarmClock (иначе — приблизительное setAndAllowWhileIdle).
     */
    fun scheduleTest(context: Context): Boolean {
        val intent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = ACTION_TEST
        }
        val pending = PendingIntent.getBroadcast(
            context, TEST_REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // With the 10-second delay this is now plus 10,000 ms.
        val triggerAt = System.currentTimeMillis() + TEST_DELAY_SECONDS * 1000
        return setAlarm(context, pending, triggerAt)
    }

    fun snooze(context: Context, slot: DoseSlot) {
        // Replaces the slot's daily alarm with one 15 minutes (900,000 ms) from now; the daily
        // time returns only when schedule runs again for this slot.
        setAlarm(context, slot, System.currentTimeMillis() + SNOOZE_MINUTES * 60_000)
    }

    fun cancel(context: Context, slot: DoseSlot) {
        alarmManager(context)?.cancel(firePendingIntent(context, slot))
    }

    private fun setAlarm(context: Context, slot: DoseSlot, atMillis: Long) {
        setAlarm(context, firePendingIntent(context, slot), atMillis)
    }

    /**
     * Общая постановка: [canScheduleExactAlarms] определяет и API, и режим.
     * Возвращает true, если выбран точный AlarmClock.
     */
    private fun setAlarm(context: Context, pending: PendingIntent, atMillis: Long): Boolean {
        // Without an AlarmManager nothing is scheduled and false is returned.
        val am = alarmManager(context) ?: return false
        // Below Android 12 exact alarms need no permission check; from Android 12 the mode depends
        // on canScheduleExactAlarms.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
        // Any exception from AlarmManager is swallowed, so the returned flag tells which mode was
        // chosen, not whether it was set.
        runCatching {
            if (exact) {
                am.setAlarmClock(AlarmManager.AlarmClockInfo(atMillis, openAppIntent(context)), pending)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
            }
        }
        return exact
    }

    /** Ближайшее будущее срабатывание: сегодня в это время, либо завтра, если уже прошло. */
    private fun nextOccurrence(time: LocalTime): LocalDateTime {
        val now = LocalDateTime.now()
        val today = now.toLocalDate().atTime(time)
        // isAfter is strict, so a time equal to now moves to tomorrow; at 08:30, a slot at 08:00
        // gives tomorrow 08:00.
        return if (today.isAfter(now)) today else today.plusDays(1)
    }

    private fun alarmManager(context: Context): AlarmManager? =
        context.getSystemService(AlarmManager::class.java)

    private fun firePendingIntent(context: Context, slot: DoseSlot): PendingIntent {
        val intent = Intent(context, MedicationAlarmReceiver::class.java).apply {
            action = ACTION_FIRE
            // The slot travels as its enum name, so the receiver has to map the name back.
            putExtra(EXTRA_SLOT, slot.name)
        }
        // FLAG_UPDATE_CURRENT with the ordinal as request code keeps a single alarm per slot and
        // refreshes its extras.
        return PendingIntent.getBroadcast(
            context, slot.ordinal, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun openAppIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Fixed request code for the activity intent that the system alarm-clock entry opens.
        return PendingIntent.getActivity(
            context, 9000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
