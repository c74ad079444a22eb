/*
 * Offers an editable text field with a dropdown of past values. The list is recomputed on every
 * composition from the current value and suggestions, and the menu is shown only when expanded is
 * set and the filtered list is not empty. Both typing and picking go through onValueChange, so the
 * caller holds the text.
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

/**
 * Текстовое поле с подсказками из прошлых значений: список под полем сужается по введённому
 * тексту, выбор подставляет значение целиком.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SuggestingTextField(
    label: String,
    value: String,
    suggestions: List<String>,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Typing sets this to true, and dismissal or a pick sets it to false. The menu's visibility
    // also depends on the filtered list.
    var expanded by remember { mutableStateOf(false) }
    // Matching ignores case and uses the trimmed text. A suggestion equal to the current value is
    // left out. For example, with "ко", the list ["Корм", "кот", "Рис"] gives "Корм" and "кот".
    // With empty text, every suggestion except "" is listed.
    val shown = suggestions.filter { it != value && it.contains(value.trim(), ignoreCase = true) }
    // All three places use the same expanded && shown.isNotEmpty() condition, so the box, the icon
    // and the menu always agree.
    ExposedDropdownMenuBox(
        expanded = expanded && shown.isNotEmpty(),
        onExpandedChange = { expanded = it },
        modifier = modifier.fillMaxWidth(),
    ) {
        // Every edit reopens the list, so the suggestions follow the typing.
        OutlinedTextField(
            value = value,
            onValueChange = {
                onValueChange(it)
                expanded = true
            },
            label = { Text(label) },
            singleLine = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded && shown.isNotEmpty()) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable),
        )
        ExposedDropdownMenu(
            expanded = expanded && shown.isNotEmpty(),
            onDismissRequest = { expanded = false },
        ) {
            // A pick replaces the whole text with the suggestion and closes the menu.
            shown.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s) },
                    onClick = {
                        onValueChange(s)
                        expanded = false
                    },
                )
            }
        }
    }
}
