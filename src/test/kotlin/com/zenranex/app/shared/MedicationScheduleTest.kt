/*
 * Drives MedicationSchedule with two medications and fixed slot times, checking which past doses
 * count as missed and which doses come next at a given time.
 */
package com.zenranex.app.shared

import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.MedicationIntake
import com.zenranex.app.domain.MedicationSchedule
import com.zenranex.app.domain.key
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.zalravik.shared.DoseSlot

/** Which doses are next and which were missed (J9, J20, J22). */
class MedicationScheduleTest {
    private val day = LocalDate.of(2024, 3, 4)
    private val slots = mapOf(DoseSlot.MORNING to LocalTime.of(9, 0), DoseSlot.EVENING to LocalTime.of(21, 0))
    private val med = Medication(id = 5, petId = 1, name = "Ветмедин", slots = "MORNING,EVENING", startDate = day.minusDays(3))
    /**
     * Starts on the test day and repeats every second day, and the test expects it due that
     * evening.
     */
    private val other = Medication(id = 6, petId = 1, name = "Фуросемид", slots = "EVENING", startDate = day, everyNDays = 2)

    /**
     * Local times become epoch millis in the system default zone.
     */
    private fun millis(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun missedDosesAreThosePastTheirWindowWithoutAnIntake() {
        // The only intake: yesterday's 09:00 morning dose of Ветмедин.
        val intake = MedicationIntake(medicationId = 5, petId = 1, dueAt = millis(day.minusDays(1).atTime(9, 0)), slot = DoseSlot.MORNING)
        // Checks from yesterday to today with the clock at 14:00.
        val missed = MedicationSchedule.missed(
            listOf(med), listOf(intake), day.minusDays(1), day, slots, now = millis(day.atTime(14, 0)),
        )
        // Yesterday morning was taken; yesterday evening and this morning (past 13:00) were not;
        // this evening is still ahead.
        assertEquals(
            listOf(day.minusDays(1) to DoseSlot.EVENING, day to DoseSlot.MORNING),
            missed.map { it.date to it.slot },
        )
    }

    @Test
    fun nextDoseGathersTheDosesDueTogetherAndSkipsTakenOnes() {
        val now = day.atTime(10, 0)
        // Only Ветмедин has a morning slot, so the morning holds one dose.
        val morning = MedicationSchedule.dosesInSlot(listOf(med), day, DoseSlot.MORNING, slots).single()
        // This morning's dose is still open at 10:00 until it is taken.
        assertEquals(listOf(morning), MedicationSchedule.nextDose(listOf(med, other), slots, emptySet(), now))
        // With the morning dose's key marked taken, the next dose moves to the evening and gathers
        // both medications.
        val next = MedicationSchedule.nextDose(listOf(med, other), slots, setOf(morning.key()), now)
        assertEquals(setOf("Ветмедин", "Фуросемид"), next.map { it.medication.name }.toSet())
        assertEquals(DoseSlot.EVENING, next.map { it.slot }.distinct().single())
    }
}
