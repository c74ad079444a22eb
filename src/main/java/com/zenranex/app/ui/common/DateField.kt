/*
 * Lets the user pick a date through a read-only text field that opens a Material date picker. A
 * press on the field sets the local open flag, and the dialog is composed only while that flag is
 * true. The picker's UTC-midnight millis are converted to and from LocalDate in UTC in both
 * directions, so a chosen day comes back unchanged. The result goes to onChange only on confirm,
 * and the caller must feed it back as value for the field to show it.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Day and month are zero-padded to two digits, and the year is printed in full.
 */
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Поле даты: показывает [value] как «дд.мм.гггг», по нажатию открывает календарь.
 * [allowFuture] = false — дни после сегодняшнего выбрать нельзя.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(
    label: String,
    value: LocalDate?,
    onChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    allowFuture: Boolean = true,
) {
    // Whether the calendar dialog is on screen. Every way of leaving the dialog sets this back to
    // false.
    var open by remember { mutableStateOf(false) }
    // A read-only text field consumes taps itself, so the press is watched to open the calendar.
    val interaction = remember { MutableInteractionSource() }
    // The collection is keyed to the remembered source, so it runs for as long as the field stays
    // in composition. Only a Release opens the calendar, so a press that is cancelled mid-gesture
    // does not.
    LaunchedEffect(interaction) {
        interaction.interactions.collect { if (it is PressInteraction.Release) open = true }
    }
    // A null value is shown as an empty field.
    OutlinedTextField(
        value = value?.format(DATE_FORMAT).orEmpty(),
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        label = { Text(label) },
        trailingIcon = { Icon(Icons.Rounded.CalendarMonth, contentDescription = null) },
        interactionSource = interaction,
        modifier = modifier.fillMaxWidth(),
    )
    if (open) {
        // The picker works in UTC midnight millis.
        val today = LocalDate.now()
        // The state exists only while the dialog is composed, so each opening starts again from
        // the current value. A null value opens with nothing selected.
        val state = rememberDatePickerState(
            initialSelectedDateMillis = value?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
            selectableDates = object : SelectableDates {
                // The day is read in UTC and compared against today's date in the device zone.
                // When allowFuture is true, the check is skipped.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    allowFuture || !Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate().isAfter(today)

                // Years later than the current one are removed from the year list when future
                // dates are not allowed.
                override fun isSelectableYear(year: Int): Boolean = allowFuture || year <= today.year
            },
        )
        // The OK button stays disabled until a day is selected, so onChange is never called
        // without a date.
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let {
                            // This uses the same UTC conversion as the initial selection, so the
                            // chosen day does not move by one across time zones.
                            onChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                        }
                        open = false
                    },
                    enabled = state.selectedDateMillis != null,
                ) { Text("ОК") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Отмена") } },
        ) {
            DatePicker(state = state)
        }
    }
}
