/*
 * Lays out the standard bottom pair for a sheet or dialog: a text cancel button followed by a
 * filled primary button. Both labels have defaults, and primaryEnabled disables only the primary
 * action.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Кнопки внизу листа или диалога: «Отмена» и основное действие справа. */
@Composable
fun DialogButtons(
    onPrimary: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    primaryLabel: String = "Сохранить",
    primaryEnabled: Boolean = true,
    cancelLabel: String = "Отмена",
) {
    // The End arrangement pushes both buttons to the right edge, with cancel placed to the left of
    // the primary button.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onCancel) { Text(cancelLabel) }
        Spacer(Modifier.width(8.dp))
        // When the primary button is disabled, cancel stays clickable.
        Button(onClick = onPrimary, enabled = primaryEnabled) { Text(primaryLabel) }
    }
}
