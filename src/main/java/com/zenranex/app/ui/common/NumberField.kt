/*
 * Wraps a text field and filters every edit before handing it to the caller, who holds the text
 * and passes it back as value. A rejected edit never reaches onValueChange, so the field keeps its
 * previous text. The keyboard type follows integerOnly.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/**
 * Числовое поле. Принимает цифры и, если не [integerOnly], один разделитель дроби (точку или
 * запятую); прочий ввод отбрасывается. [unit] подписан справа.
 */
@Composable
fun NumberField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    unit: String = "",
    integerOnly: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Every character must be a digit, or a dot or comma when fractions are allowed, with at most
    // one separator. For example, "12,5" passes, while "1.2.3" and "-3" are rejected. With
    // integerOnly, "1.5" is rejected as well. An empty string passes, so the field can be cleared.
    OutlinedTextField(
        value = value,
        onValueChange = { text ->
            val separators = text.count { it == '.' || it == ',' }
            val ok = text.all { it.isDigit() || (!integerOnly && (it == '.' || it == ',')) } && separators <= 1
            if (ok) onValueChange(text)
        },
        label = { Text(label) },
        suffix = if (unit.isNotBlank()) ({ Text(unit) }) else null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (integerOnly) KeyboardType.Number else KeyboardType.Decimal,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}
