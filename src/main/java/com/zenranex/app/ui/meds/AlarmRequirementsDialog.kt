/*
 * Shows a Compose alert dialog that lists each alarm requirement the caller reports as missing,
 * with its title and reason. Where AlarmReadiness supplies an intent for a requirement, it also
 * adds a button that opens that settings screen. The caller owns the list and both callbacks: the
 * confirm button calls onRecheck so the caller can evaluate readiness again, while the dismiss
 * button and taps outside the dialog call onDismiss. The dialog holds no state of its own, so it
 * only changes when the caller passes a new list.
 */
package com.zenranex.app.ui.meds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenranex.app.notify.AlarmReadiness
import com.zenranex.app.notify.AlarmRequirement

@Composable
fun AlarmRequirementsDialog(
    missing: List<AlarmRequirement>,
    onRecheck: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The composition's context is used both to build each settings intent and to launch it.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Для звука в нужное время нужны разрешения") },
        text = {
            Column {
                Text(
                    "Пока система не даст приложению этих прав, звук может не прозвучать или прийти с опозданием. Тумблер оставлен выключенным намеренно: на такое напоминание нельзя рассчитывать.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // With an empty list, only the intro text and the closing hint appear.
                for (requirement in missing) {
                    Column(Modifier.padding(bottom = 14.dp)) {
                        Text(requirement.title, style = MaterialTheme.typography.titleSmall)
                        Text(requirement.why, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // A null intent means there is no settings screen to offer for this
                        // requirement, so the row shows only its title and reason.
                        val intent = AlarmReadiness.settingsIntent(context, requirement)
                        if (intent != null) {
                            Spacer(Modifier.height(6.dp))
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                                // The click launches the intent from the composition context, and
                                // the dialog stays open behind the settings screen.
                                OutlinedButton(onClick = {
                                    try {
                                        context.startActivity(intent)
                                    } catch (_: Throwable) {
                                        // Ошибку запуска экрана настроек игнорируем.
                                    }
                                }) { Text("Открыть настройки") }
                            }
                        }
                    }
                }
                // This hint appears after the list whether or not any settings buttons were shown.
                Text(
                    "После выдачи прав вернитесь и нажмите «Проверить снова».",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton(onClick = onRecheck) { Text("Проверить снова") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Понятно") } },
    )
}
