/*
 * Shows a time field that opens a 24-hour time picker dialog when tapped. A transparent layer over
 * the read-only field sets the local open flag, and the picker state lives only while the dialog
 * is shown. "Готово" sends the picked hour and minute through onValueChange, and "Отмена" or a tap
 * outside the dialog discards them.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * The hour is on the 24-hour clock and both parts are zero-padded; for example, 9:05 shows as
 * "09:05".
 */
private val TIME_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Поле времени: показывает ЧЧ:ММ, по нажатию открывает выбор времени (24 часа). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimeField(
    label: String,
    value: LocalTime,
    onValueChange: (LocalTime) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the picker dialog is showing. Every way of closing it resets this to false.
    var open by remember { mutableStateOf(false) }
    // The Box carries the caller's modifier, so the overlay layer matches the field's size.
    Box(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = value.format(TIME_FMT),
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            modifier = Modifier.fillMaxWidth(),
        )
        // Поле только для чтения: нажатие ловит прозрачный слой поверх него.
        Box(Modifier.matchParentSize().clickable { open = true })
    }
    // The picker is composed only while the flag is set.
    if (open) {
        // The state is created again at each opening, so the picker starts from the current value,
        // not from an earlier unconfirmed choice.
        val state = rememberTimePickerState(value.hour, value.minute, is24Hour = true)
        // Confirming always builds the time with zero seconds, so any seconds in value are lost,
        // even if the time was not changed.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = {
                    open = false
                    onValueChange(LocalTime.of(state.hour, state.minute))
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text("Отмена") } },
            title = { Text(label) },
            text = { TimePicker(state = state) },
        )
    }
}
