/*
 * Draws a dashboard icon button that shows how many alerts have been collapsed, and a modal bottom
 * sheet that lists those alerts with a button to restore each one. Neither composable keeps any
 * state of its own. The caller passes in the count or the list and gets taps back through the
 * lambdas. The panel changes only when the caller recomposes it with new values, and a restore tap
 * sends just the alert's id.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.common.AppIcons

@Composable
fun AlertsButton(count: Int, onClick: () -> Unit) {
    // Nothing to show when no alerts are collapsed
    if (count == 0) return
    IconButton(onClick = onClick) {
        // TopEnd alignment puts the badge over the icon's upper right corner.
        Box(contentAlignment = Alignment.TopEnd) {
            Icon(
                AppIcons.notice,
                contentDescription = "Свёрнутые предупреждения: $count",
                tint = MaterialTheme.colorScheme.secondary,
            )
            // A single alert shows only the icon, and the badge appears from two upward; for
            // example, a count of 3 draws "3" inside a 14 dp circle.
            if (count > 1) {
                Box(
                    Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        count.toString(),
                        color = MaterialTheme.colorScheme.onSecondary,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsPanel(
    alerts: List<DismissedAlert>,
    onRestore: (String) -> Unit,
    onDismissPanel: () -> Unit,
) {
    // Swiping the sheet away or tapping the scrim calls onDismissPanel, and the sheet stays on
    // screen until the caller stops composing AlertsPanel.
    ModalBottomSheet(onDismissRequest = onDismissPanel) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Свёрнутые предупреждения", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(
                "Они останутся здесь, пока причина не устранена. Как только всё в порядке, предупреждение исчезнет само.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            // Items are composed in list order, all at once rather than lazily; an empty list
            // leaves only the heading and the explanation.
            alerts.forEach { alert ->
                Column(Modifier.padding(bottom = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(alert.title, style = MaterialTheme.typography.titleMedium)
                    Text(
                        alert.message,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Only the id goes out, so whether the entry leaves this list depends on
                        // what the caller passes in next.
                        TextButton(onClick = { onRestore(alert.id) }) { Text("Вернуть") }
                    }
                }
            }
            // Adds space below the last alert before the sheet's bottom edge.
            Spacer(Modifier.height(12.dp))
        }
    }
}
