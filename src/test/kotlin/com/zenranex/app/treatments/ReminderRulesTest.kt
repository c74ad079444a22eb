/*
 * Builds treatment records whose next due date lies a set number of days from a fixed today, and
 * checks Reminders.forPet and shouldNotifyToday. It covers severity by days left, when a
 * pre-vaccination antiparasitic is asked for, and which days notify.
 */
package com.zenranex.app.treatments

import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import com.zenranex.app.domain.Reminders
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.zalravik.shared.IntervalKind
import ru.zalravik.shared.ReminderKind
import ru.zalravik.shared.Severity
import ru.zalravik.shared.TreatmentType

class ReminderRulesTest {
    private val today = LocalDate.of(2025, 6, 15)
    private val pet = Pet(id = 1, name = "Мурка")

    /** A record whose next due date is [daysLeft] days from [today]. */
    private fun due(type: TreatmentType, daysLeft: Long, kind: IntervalKind = IntervalKind.ANNUAL) =
        Treatment(petId = 1, type = type, date = today.plusDays(daysLeft).minusWeeks(kind.weeks!!.toLong()), product = "X", intervalKind = kind)

    private fun remind(vararg treatments: Treatment) = Reminders.forPet(pet, treatments.toList(), today)

    /**
     * A vaccination can also produce a pre-vaccination reminder, so only the VACCINATION_DUE one
     * is picked.
     */
    private fun vaccination(daysLeft: Long) =
        remind(due(TreatmentType.VACCINATION, daysLeft)).single { it.kind == ReminderKind.VACCINATION_DUE }

    @Test
    fun vaccinationSeverityFollowsDaysLeftAndStaysSilentBeyondItsLead() {
        // Past due is OVERDUE, seven days left WARN, 21 INFO, and at 22, one day beyond that,
        // there is no reminder at all.
        assertEquals(Severity.OVERDUE, vaccination(-3).severity)
        assertEquals(Severity.WARN, vaccination(7).severity)
        assertEquals(Severity.INFO, vaccination(21).severity)
        assertTrue(remind(due(TreatmentType.VACCINATION, 22)).isEmpty())
    }

    @Test
    fun antiparasiticWarnsOnlyForTodayAndTomorrow() {
        val external = TreatmentType.ANTIPARASITIC_EXTERNAL
        // For a monthly external antiparasitic, one day left is WARN, two days left is INFO and
        // eight days gives nothing.
        assertEquals(Severity.WARN, remind(due(external, 1, IntervalKind.MONTHLY)).single().severity)
        assertEquals(Severity.INFO, remind(due(external, 2, IntervalKind.MONTHLY)).single().severity)
        assertEquals(Severity.OVERDUE, remind(due(external, -1, IntervalKind.MONTHLY)).single().severity)
        assertTrue(remind(due(external, 8, IntervalKind.MONTHLY)).isEmpty())
    }

    @Test
    fun preVaccinationTreatmentIsAskedOnlyWithoutAFreshAntiparasitic() {
        val reminders = remind(due(TreatmentType.VACCINATION, 14))
        val pre = reminders.single { it.kind == ReminderKind.PRE_VACCINATION_ANTIPARASITIC }
        // With the vaccination 14 days away, the pre-treatment is due four days from today, ten
        // days before the shot.
        assertEquals(today.plusDays(4), pre.dueDate)

        // An internal antiparasitic given 30 days ago counts as fresh and suppresses the
        // pre-vaccination reminder.
        val fresh = Treatment(petId = 1, type = TreatmentType.ANTIPARASITIC_INTERNAL, date = today.minusDays(30), product = "", intervalKind = IntervalKind.ONCE)
        assertTrue(remind(due(TreatmentType.VACCINATION, 14), fresh).none { it.kind == ReminderKind.PRE_VACCINATION_ANTIPARASITIC })
        assertTrue(remind(due(TreatmentType.VACCINATION, -1)).none { it.kind == ReminderKind.PRE_VACCINATION_ANTIPARASITIC })
    }

    @Test
    fun notificationsGoOutOnTheLeadDayTheEveTheDayAndWeeklyWhenOverdue() {
        fun notifies(daysLeft: Long) = Reminders.shouldNotifyToday(vaccination(daysLeft))
        // 21 is the lead day, 1 the eve, 0 the due day and -7 a week overdue; 5 and -3 fall
        // between and stay silent.
        assertTrue(notifies(21))
        assertTrue(notifies(1))
        assertTrue(notifies(0))
        assertTrue(notifies(-7))
        assertFalse(notifies(5))
        assertFalse(notifies(-3))
    }
}
