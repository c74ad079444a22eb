package com.zenranex.app.domain

import com.zenranex.app.data.entity.IntakeStatus
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.MedicationIntake
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import ru.zalravik.shared.DoseIdentity
import ru.zalravik.shared.DoseKey
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseWindow

/**
 * Расчёт расписания приёма лекарств.
 *
 * Работает только с доменными данными (сущности + интервал). Состояние окна
 * приёма считается в shared-модуле `ru.zalravik.shared.DoseWindow`.
 */
object MedicationSchedule {

    /** СКОЛЬКО ЧАСОВ ПОСЛЕ СЛОТА ОТМЕТКА СЧИТАЕТСЯ ПРОПУЩЕННОЙ. */
    const val MISS_CUTOFF_HOURS = 4L

    /** СКОЛЬКО ДНЕЙ ВПЕРЁД ИСКАТЬ «СЛЕДУЮЩИЙ ПРИЁМ». */
    const val HORIZON_DAYS = 14

    /**
     * Дозы лекарств, назначенных на [date], отсортированные по времени слота;
     * слот без заданного времени приходится на полдень.
     */
    fun dosesOn(
        medications: List<Medication>,
        date: LocalDate,
        slotTimes: Map<DoseSlot, LocalTime>,
    ): List<ScheduledDose> =
        medications
            .filter { it.isDueOn(date) }
            .flatMap { med ->
                med.slotList.map { slot ->
                    ScheduledDose(med, slot, date, slotTimes[slot] ?: LocalTime.NOON)
                }
            }
            .sortedBy { it.at }

    /**
     * Ближайшие непропущенные и неотмеченные дозы, начиная со вчерашнего дня
     * и на [horizonDays] дней вперёд. Возвращает все дозы первого найденного
     * дня с тем же dueAt, что и самая ранняя из них.
     */
    fun nextDose(
        medications: List<Medication>,
        slotTimes: Map<DoseSlot, LocalTime>,
        taken: Set<DoseKey<Long>>,
        now: LocalDateTime = LocalDateTime.now(),
        horizonDays: Int = HORIZON_DAYS,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<ScheduledDose> {
        val today = now.toLocalDate()
        // Starting at yesterday (-1) lets a late dose from yesterday whose window is still open be
        // offered. The loop stops at the first day with any candidate, so later days are never
        // scanned.
        for (offset in -1..horizonDays) {
            val candidates = dosesOn(medications, today.plusDays(offset.toLong()), slotTimes)
                .filter { dose ->
                    val due = dose.date.atTime(dose.at)
                    DoseWindow.stateOf(dose.slot, due, now) != DoseWindow.State.MISSED &&
                        dose.key(zone) !in taken
                }
                .sortedBy { it.at }
            candidates.firstOrNull()?.let { first ->
                // Все дозы, совпавшие с [first] по точному dueAt.
                return candidates.filter { it.dueAt == first.dueAt }
            }
        }
        return emptyList()
    }

    /** Только дозы выбранного дня в заданном слоте. */
    fun dosesInSlot(
        medications: List<Medication>,
        date: LocalDate,
        slot: DoseSlot,
        slotTimes: Map<DoseSlot, LocalTime>,
    ): List<ScheduledDose> =
        dosesOn(medications, date, slotTimes).filter { it.slot == slot }

    /**
     * «Что пропущено»: дозы с [from] по [to], окно которых к [now] уже в
     * состоянии MISSED, но отметки о приёме нет.
     *
     * [now] — в МИЛЛИСЕКУНДАХ.
     */
    fun missed(
        medications: List<Medication>,
        events: List<MedicationIntake>,
        from: LocalDate,
        to: LocalDate,
        slotTimes: Map<DoseSlot, LocalTime>,
        now: Long = System.currentTimeMillis(),
    ): List<MissedDose> {
        val zone = ZoneId.systemDefault()
        // No status filter here, so a dose with any intake event matching its key is never
        // reported as missed.
        val taken = events.mapTo(HashSet()) { it.key(zone) }
        // Uses the same system zone as the keys, so a "now" in millis lines up with local slot
        // times.
        val nowDt = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDateTime()
        return buildList {
            var date = from
            // Both ends are inclusive. When from is after to, the result is empty.
            while (!date.isAfter(to)) {
                for (dose in dosesOn(medications, date, slotTimes)) {
                    val due = dose.date.atTime(dose.at)
                    val state = DoseWindow.stateOf(dose.slot, due, nowDt)
                    if (state != DoseWindow.State.MISSED) continue
                    if (dose.key(zone) !in taken) {
                        add(MissedDose(dose.medication, dose.slot, dose.date))
                    }
                }
                date = date.plusDays(1)
            }
        }
    }

    /** Периоды, в которые препарат давали одной дозировкой. */
    fun dosePeriods(
        medicationName: String,
        events: List<MedicationIntake>,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<DosePeriod> {
        fun dateOf(intake: MedicationIntake) =
            Instant.ofEpochMilli(intake.dueAt).atZone(zone).toLocalDate()

        // Only TAKEN intakes count. Sorting by dueAt makes periods consecutive runs, so doses A,
        // B, A give three periods.
        val taken = events.filter { it.status == IntakeStatus.TAKEN }.sortedBy { it.dueAt }
        if (taken.isEmpty()) return emptyList()

        val result = mutableListOf<DosePeriod>()
        var start = dateOf(taken.first())
        var end = start
        var dose = taken.first().doseText
        // Starts at 0 because the loop also counts the first intake.
        var count = 0

        fun close() =
            result.add(DosePeriod(medicationName, start, end, dose, count))

        for (intake in taken) {
            val date = dateOf(intake)
            // A new period starts only when doseText changes. Example: 5 mg on days 1 and 2, then
            // 10 mg on day 3, gives (1..2, 5 mg, 2) and (3..3, 10 mg, 1).
            if (intake.doseText != dose) {
                close()
                start = date
                dose = intake.doseText
                count = 0
            }
            end = date
            count++
        }
        // Closes the last run. Since taken is non-empty here, the result always has at least one
        // period.
        close()
        return result
    }
}

/** A planned dose's identity — built the same way as the intake's [DoseKey], so the two can be matched. */
fun ScheduledDose.key(zone: ZoneId = ZoneId.systemDefault()): DoseKey<Long> =
    DoseIdentity.of(medication.id, dueAt, slot, zone)

/** A recorded intake's identity. */
fun MedicationIntake.key(zone: ZoneId = ZoneId.systemDefault()): DoseKey<Long> =
    DoseIdentity.of(medicationId, dueAt, slot, zone)
