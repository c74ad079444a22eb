/*
 * Lets the user pick one value from a list, using a read-only text field as the anchor of a
 * dropdown menu. The expanded flag is local state, and selection works only through onSelect. The
 * field shows labelOf(selected), so the caller must pass the new selection back in for the text to
 * change.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** Поле выбора одного значения из списка [options]; [labelOf] даёт подпись значения. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <T> DropdownField(
    label: String,
    options: List<T>,
    selected: T,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whether the menu is open. It is toggled by the anchor and cleared by dismissal or by a
    // choice.
    var expanded by remember { mutableStateOf(false) }
    // Tapping the anchor flips expanded through onExpandedChange.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier.fillMaxWidth(),
    ) {
        // selected does not have to be in options; its label is shown either way.
        OutlinedTextField(
            value = labelOf(selected),
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        // Dismissing the menu only closes it and never calls onSelect.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Items appear in list order, and duplicate options produce duplicate items.
            for (option in options) {
                // The menu closes before the choice is reported, so onSelect sees a closed menu.
                DropdownMenuItem(
                    text = { Text(labelOf(option)) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                )
            }
        }
    }
}
