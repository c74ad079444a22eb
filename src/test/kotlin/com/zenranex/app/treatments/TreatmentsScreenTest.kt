/*
 * Drives the app from the pet list to its vaccinations and treatments screen and follows one
 * vaccination record through its life: added with a date and a drug, shown with its next due date
 * and a reminder that leads back to it, then edited, deleted and restored by undo. Expected texts
 * are built with Reminders.formatDate, so they follow the app's own date format.
 */
package com.zenranex.app.treatments

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.MainActivity
import com.zenranex.app.meds.createPet
import com.zenranex.app.meds.keepServerLocal
import com.zenranex.app.meds.waitForNoText
import com.zenranex.app.meds.waitForText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.zalravik.shared.Reminders

@RunWith(AndroidJUnit4::class)
class TreatmentsScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun local() = keepServerLocal()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Picks [date] in the sheet's date field through the calendar's text input. */
    private fun pickDate(date: LocalDate) {
        // Opens the picker from the sheet's field and switches it to typing. The date is then
        // entered as eight digits, month first, with no separators.
        compose.onNodeWithText("Дата").performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        compose.onNode(hasSetTextAction() and hasText("Date")).performTextReplacement(
            date.format(DateTimeFormatter.ofPattern("MMddyyyy")),
        )
        compose.onNodeWithText("ОК").performClick()
    }

    @Test
    fun j18_vaccinationShowsItsDueDateAndReminderAndSurvivesEditAndUndo() {
        val today = LocalDate.now()
        createPet("Мурка")
        compose.waitForText("Мурка")
        compose.onNodeWithText("Мурка").performClick()
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Прививки и обработки").performClick()
        compose.waitForText("Вакцинация")

        // Rabies shot 50 weeks ago, yearly: due in two weeks.
        compose.onAllNodesWithText("Добавить").onFirst().performClick()
        pickDate(today.minusWeeks(50))
        compose.onNodeWithText("Препарат (необязательно)").performTextInput("Нобивак Рабиес")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        val row = "${Reminders.formatDate(today.minusWeeks(50))} · Нобивак Рабиес"
        compose.waitForText(row)
        // The expected date counts a year as 52 weeks: 50 weeks ago plus 52 weeks gives exactly
        // two weeks ahead.
        compose.waitForText("Следующий срок: ${Reminders.formatDate(today.plusWeeks(2))}")

        // A due date two weeks away must show the reminder on the pet's screen. Tapping the
        // reminder must open this screen again, which the wait for the row then checks.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Скоро вакцинация")
        compose.onNodeWithText("Скоро вакцинация").performClick()

        compose.waitForText(row)
        compose.onNodeWithText(row).performClick()
        pickDate(today.minusWeeks(40))
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        val edited = "${Reminders.formatDate(today.minusWeeks(40))} · Нобивак Рабиес"
        compose.waitForText(edited)
        // Moving the shot ten weeks later moves the due date by the same ten weeks: 40 weeks ago
        // plus 52 weeks is 12 weeks ahead.
        compose.waitForText("Следующий срок: ${Reminders.formatDate(today.plusWeeks(12))}")

        // Undo must bring back the edited record, not the one first saved.
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.waitForNoText(edited)
        compose.waitForText("Запись удалена")
        compose.onNodeWithText("Вернуть").performClick()
        compose.waitForText(edited)
    }
}
