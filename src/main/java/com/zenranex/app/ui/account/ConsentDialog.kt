/*
 * Shows the terms dialog for whichever of the three ConsentState cases the caller passes in. The
 * caller owns the state and moves it between cases, while this composable only maps each case to
 * its body and buttons. Agree and decline exist only in Ready, retry only in Failed, and Loading
 * offers nothing but cancelling.
 */
package com.zenranex.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Условия перед входом: пока текст грузится — индикатор, загружен — абзацы и выбор
 * «Согласен»/«Не согласен», не загрузился — причина и повтор.
 */
@Composable
fun ConsentDialog(
    which: ConsentState,
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside the dialog or a back press always calls onDismiss, whatever the state. It
    // never counts as a decline.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Условия использования") },
        text = {
            when (which) {
                // While the text is loading, the dialog body is only a spinner.
                ConsentState.Loading -> CircularProgressIndicator()
                is ConsentState.Ready -> Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The paragraphs keep their list order, and the column scrolls so that long
                    // terms still fit inside the dialog.
                    which.paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                    Text(
                        "Редакция ${which.humanVersion}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                is ConsentState.Failed -> Text("Текст условий не загрузился: ${which.reason}")
            }
        },
        confirmButton = {
            when (which) {
                // Agreeing is possible only once the text has been shown.
                is ConsentState.Ready -> TextButton(onClick = onAgree) { Text("Согласен") }
                is ConsentState.Failed -> TextButton(onClick = onRetry) { Text("Повторить") }
                // During loading the confirm slot stays empty, which leaves "Отмена" as the only
                // button.
                ConsentState.Loading -> Unit
            }
        },
        dismissButton = {
            if (which is ConsentState.Ready) {
                // Only once the terms are visible does the second button become an explicit
                // decline, with its own callback separate from dismissal.
                TextButton(onClick = onDecline) { Text("Не согласен") }
            } else {
                // In the Loading and Failed states this button only closes the dialog, through
                // onDismiss.
                TextButton(onClick = onDismiss) { Text("Отмена") }
            }
        },
    )
}
