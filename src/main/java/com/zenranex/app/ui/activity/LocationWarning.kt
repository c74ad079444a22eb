/*
 * Shows a location problem in two forms, an inline card and a modal dialog, both driven by one
 * LocationIssue value. Each reads the issue's title and message and picks a button label for each
 * issue with a when expression. The card passes the fix action to its caller through onFix. The
 * dialog starts the system settings intent from LocationReadiness itself and then calls onDismiss.
 * The dialog also offers recording time only, which it hands straight to the caller.
 */
package com.zenranex.app.ui.activity

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenranex.app.domain.activity.LocationIssue
import com.zenranex.app.domain.activity.LocationReadiness
import com.zenranex.app.ui.common.AppIcons

/**
 * Предупреждение о проблеме с геолокацией с кнопкой, которая вызывает [onFix].
 */
@Composable
fun LocationWarningCard(
    issue: LocationIssue,
    onFix: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card uses the secondaryContainer color, so every icon and text inside uses
    // onSecondaryContainer to stay readable on it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
        ),
    ) {
        // Top alignment keeps the icon level with the title when the message wraps to several
        // lines.
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null contentDescription makes the icon decorative, so screen readers announce only
            // the title and message.
            Icon(
                AppIcons.alert,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Spacer(Modifier.size(12.dp))
            Column {
                Text(
                    issue.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                Text(
                    issue.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                Spacer(Modifier.height(4.dp))
                // Zero content padding lines the button label up with the left edge of the texts
                // above it.
                TextButton(onClick = onFix, contentPadding = PaddingValues(0.dp)) {
                    Text(
                        when (issue) {
                            LocationIssue.NO_PERMISSION -> "Разрешить доступ"
                            LocationIssue.PROVIDERS_OFF -> "Открыть настройки"
                        },
                    )
                }
            }
        }
    }
}

/**
 * Диалог с описанием проблемы: открывает системные настройки для её
 * исправления или позволяет записать только время.
 */
@Composable
fun LocationIssueDialog(
    issue: LocationIssue,
    onRecordTimeOnly: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The context is read during composition because LocalContext cannot be accessed from inside
    // the onClick lambda that starts the settings screen.
    val ctx = LocalContext.current
    // The confirm click wraps startActivity in runCatching, so a failure to launch settings is
    // dropped silently, and onDismiss runs either way. The dismiss button calls only
    // onRecordTimeOnly, so the caller must close the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(issue.title) },
        text = {
            Text(
                "${issue.message}\n\n" + when (issue) {
                    LocationIssue.NO_PERMISSION ->
                        "Доступ нужен только на время прогулки: в фоне приложение " +
                            "местоположение не запрашивает."
                    LocationIssue.PROVIDERS_OFF -> "Приложение не может включить её за вас — это делается в настройках телефона."
                },
            )
        },
        confirmButton = {
            TextButton(onClick = {
                runCatching { ctx.startActivity(LocationReadiness.settingsIntent(ctx, issue)) }
                onDismiss()
            }) {
                Text(
                    when (issue) {
                        LocationIssue.NO_PERMISSION -> "Разрешить доступ"
                        LocationIssue.PROVIDERS_OFF -> "Открыть настройки"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onRecordTimeOnly) { Text("Записать только время") }
        },
    )
}
