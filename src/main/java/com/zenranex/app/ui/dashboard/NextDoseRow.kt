/*
 * Renders a `NextDose` as a clickable card and forwards the tap to `onClick`. `dose.due` switches
 * both the container color and the heading. The slot title and `whenText` form the second line.
 * Each pet group in `dose.pets` then adds one line listing its items.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.common.MedicationsIcon

/**
 * Карточка ближайшего приёма: когда и что дать, по питомцам; нажатие открывает подтверждение
 * приёмов.
 */
@Composable
fun NextDoseRow(dose: NextDose, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (dose.due) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
        ),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Icon(MedicationsIcon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.size(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (dose.due) "Пора дать лекарство" else "Следующий приём",
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "${dose.slot.title} · ${dose.whenText}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The pet's name is given only when several pets share this time.
                dose.pets.forEach { group ->
                    Spacer(Modifier.height(4.dp))
                    // Each item is destructured as (amount, name) but printed name first. For
                    // example, items ("½", "A") and ("1", "B") for a lone pet give "A, ½, B, 1".
                    // With two or more groups, each line is prefixed with its pet's name and a
                    // colon.
                    Text(
                        (if (dose.pets.size > 1) "${group.pet.name}: " else "") +
                            group.items.joinToString(", ") { (amount, name) -> "$name, $amount" },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
