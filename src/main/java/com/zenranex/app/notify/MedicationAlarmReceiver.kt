/*
 * Handles every medication broadcast: slot alarms, "taken" and "snooze" actions from the
 * notification, and the test alarm with its stop action. Test actions are handled directly on the
 * calling thread. All other actions need a valid slot and run on an IO coroutine while goAsync
 * keeps the broadcast alive. Slot alarms and "taken" both use dueDoses, which lists today's
 * scheduled doses that have no intake record yet. Sound, notifications and rescheduling are
 * delegated to AlarmPlayer, MedicationNotifications and MedicationAlarms.
 */
package com.zenranex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zenranex.app.Graph
import com.zenranex.app.domain.MedicationSchedule
import com.zenranex.app.domain.ScheduledDose
import com.zenranex.app.domain.key
import com.zenranex.app.ui.alarm.AlarmActivity
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.zalravik.shared.DoseSlot

/**
 * Единая точка приёма всех сигналов приёма лекарств: срабатывание будильника слота,
 * «принято», «отложить» и тестовый будильник.
 */
class MedicationAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Test actions return before the slot is read, so they work without EXTRA_SLOT.
            MedicationAlarms.ACTION_TEST -> { fireTest(context); return }
            MedicationAlarms.ACTION_TEST_STOP -> {
                AlarmPlayer.stop()
                MedicationNotifications.dismissTest(context)
                return
            }
        }
        // A missing extra or an unknown slot name makes valueOf fail, runCatching turns that into
        // null, and the broadcast is dropped without any work.
        val slot = intent.getStringExtra(MedicationAlarms.EXTRA_SLOT)?.let { runCatching { DoseSlot.valueOf(it) }.getOrNull() }
            ?: return
        // goAsync lets the coroutine outlive onReceive. The finish call in the finally block runs
        // even if repository access throws, so the broadcast is always released.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    MedicationAlarms.ACTION_SNOOZE -> {
                        AlarmPlayer.stop()
                        MedicationNotifications.dismiss(context, slot)
                        // The notification is dismissed before the snooze is scheduled, so only
                        // the later alarm re-shows it.
                        MedicationAlarms.snooze(context, slot)
                    }
                    MedicationAlarms.ACTION_TAKEN -> {
                        AlarmPlayer.stop()
                        confirmAll(context, slot)
                    }
                    // Любое другое действие — плановое срабатывание будильника слота.
                    else -> fire(context, slot)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun fire(context: Context, slot: DoseSlot) {
        val due = dueDoses(slot)
        // With nothing due, no sound or notification is produced, but the slot is still
        // rescheduled.
        if (due.isNotEmpty()) {
            // Звук и полноэкранный будильник — только если в слоте есть хоть один критичный приём.
            if (due.any { it.medication.critical }) {
                AlarmPlayer.start(context)
                // If the full-screen activity cannot be started, the failure is swallowed and the
                // notification is still shown.
                runCatching { context.startActivity(AlarmActivity.intent(context, slot)) }
            }
            // A dose whose pet is missing from allPets gets an empty pet name instead of failing.
            val petNames = Graph.repository.allPets().associate { it.id to it.name }
            MedicationNotifications.show(
                context, slot,
                due.map { d ->
                    MedicationNotifications.DoseLine(
                        d.medication.petId,
                        petNames[d.medication.petId] ?: "",
                        d.medication.name,
                        d.medication.doseText,
                        d.medication.critical,
                    )
                },
            )
        }
        // Перепланируем будильник этого слота.
        MedicationAlarms.schedule(context, slot)
    }

    private fun fireTest(context: Context) {
        AlarmPlayer.start(context)
        runCatching { context.startActivity(AlarmActivity.testIntent(context)) }
        MedicationNotifications.showTest(context)
        // Без перепланирования: тестовое напоминание не трогает настоящий будильник.
    }

    // Отмечает все ещё не принятые дозы слота как принятые и убирает уведомление.
    private suspend fun confirmAll(context: Context, slot: DoseSlot) {
        // Due doses are recomputed when the button is tapped, so doses already recorded since the
        // alarm are not confirmed again.
        dueDoses(slot).forEach { Graph.repository.confirmDose(it) }
        MedicationNotifications.dismiss(context, slot)
    }

    private suspend fun dueDoses(slot: DoseSlot): List<ScheduledDose> {
        // The date comes from the device clock at handling time, so a snooze or "taken" handled
        // after midnight uses the new day.
        val date = LocalDate.now()
        val slotTimes = Graph.slotTimes.all()
        val repo = Graph.repository
        return repo.petsAcceptingData().flatMap { pet ->
            val scheduled = MedicationSchedule.dosesInSlot(repo.medicationsFor(pet.id), date, slot, slotTimes)
            val taken = repo.intakesInRange(pet.id, date, date).map { it.key() }.toHashSet()
            // Дозы слота на сегодня, для которых ещё нет записи о приёме.
            scheduled.filterNot { taken.contains(it.key()) }
        }
    }
}
