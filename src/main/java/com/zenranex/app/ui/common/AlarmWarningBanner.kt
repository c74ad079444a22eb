/*
 * Renders a card warning that reminders may fail, with the level choosing its colors, wording and
 * button styling, and the missing requirements shown as a reason line. Content runs top to bottom
 * in one padded column: an optional close button, a title, an explanation, the optional reason,
 * then a button that calls onFix. Colors are computed once as a container and content pair, and
 * every text and icon uses the content color so it stays readable on either background.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenranex.app.notify.AlarmRequirement

/**
 * Warning shown whenever a prerequisite for timely reminders is missing.
 *
 * Visual weight depends on [level]:
 *  - [AlarmWarningLevel.CRITICAL] uses the error color.
 *  - [AlarmWarningLevel.REGULAR] uses the softer secondary container.
 *
 * When [onDismiss] is provided, a close button is shown that invokes it.
 * Passing null hides the close button.
 */
@Composable
fun AlarmWarningBanner(
    level: AlarmWarningLevel,
    missing: List<AlarmRequirement>,
    onFix: () -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
) {
    // Derived once; every level-dependent choice below branches on this flag, so any level other
    // than CRITICAL gets the regular look.
    val critical = level == AlarmWarningLevel.CRITICAL
    val container = if (critical) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.secondaryContainer
    }
    // Chosen in step with container so text and icon contrast with the card in both branches.
    val onContainer = if (critical) {
        MaterialTheme.colorScheme.onError
    } else {
        MaterialTheme.colorScheme.onSecondaryContainer
    }
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = container),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            if (onDismiss != null) {
                // End arrangement pushes the close button to the right, and because it has its own
                // row above the title it adds height to the card instead of sitting beside the
                // text.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                        Icon(
                            imageVector = AppIcons.close,
                            contentDescription = "Свернуть",
                            modifier = Modifier.size(18.dp),
                            tint = onContainer,
                        )
                    }
                }
            }
            Text(
                text = if (critical) "Критические напоминания не работают" else "Напоминания могут не сработать",
                color = onContainer,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (critical) {
                    "Приложение не сможет вовремя напомнить о препаратах, пропуск которых опасен. " +
                        "Не рассчитывайте на него, пока не исправлено."
                } else {
                    "Система может задержать напоминание или не показать его вовсе."
                },
                color = onContainer,
                style = MaterialTheme.typography.bodyMedium,
            )
            // An empty list omits both the reason text and its spacer, so no extra gap is left
            // before the button.
            if (missing.isNotEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                // Each requirement title is lowercased and joined with semicolons, so titles "A"
                // and "B" become "a; b" after the prefix.
                Text(
                    text = "Причина: " + missing.joinToString("; ") { it.title.lowercase() },
                    color = onContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            // In the critical case the button swaps the card's colors, filled with onError and
            // labelled in error, so it stands out on the error background; the regular case keeps
            // the theme defaults.
            val buttonColors = if (critical) {
                ButtonDefaults.buttonColors(
                    containerColor = onContainer,
                    contentColor = container,
                )
            } else {
                ButtonDefaults.buttonColors()
            }
            // The banner only reports the click; what the fix does is decided by the caller's
            // onFix.
            Button(onClick = onFix, colors = buttonColors) {
                Text("Исправить")
            }
        }
    }
}
