/*
 * Builds the contents of the dashboard's side drawer as one scrolling column. It shows a header
 * with the pet, fixed section links that each forward to their own callback, and then every metric
 * type listed under its group. The drawer keeps no state. Pin status is read from `pinned`, and
 * the pin button reports the state the metric should move to, so the caller owns the change.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.FeedbackIcon
import com.zenranex.app.ui.common.MedicationsIcon
import com.zenranex.app.ui.common.PersonIcon
import com.zenranex.app.ui.common.PetAvatar
import com.zenranex.app.ui.common.PetProfileIcon
import com.zenranex.app.ui.common.TreatmentsIcon
import com.zenranex.app.ui.common.accent
import com.zenranex.app.ui.common.icon
import ru.zalravik.shared.MetricGroup
import ru.zalravik.shared.MetricType

/**
 * Боковое меню дашборда: разделы питомца и все показатели по группам. Нажатие на показатель
 * открывает его экран, булавка закрепляет его плиткой на дашборде или убирает её.
 */
@Composable
fun DashboardDrawer(
    pet: Pet?,
    pinned: List<MetricType>,
    onOpenMetric: (MetricType) -> Unit,
    onTogglePin: (MetricType, Boolean) -> Unit,
    onTreatments: () -> Unit,
    onMedications: () -> Unit,
    onExport: () -> Unit,
    onEdit: () -> Unit,
    onFeedback: () -> Unit,
    feedbackDot: Boolean,
    onSwitchPet: () -> Unit,
) {
    ModalDrawerSheet {
        // The whole sheet scrolls as one column because the full metric list can be taller than
        // the screen. The vertical padding comes after `verticalScroll`, so it scrolls with the
        // content.
        Column(modifier = Modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
            Row(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no pet, the avatar and its spacer are skipped and the title shows an empty
                // string.
                pet?.let {
                    PetAvatar(it, 44.dp)
                    Spacer(Modifier.size(12.dp))
                }
                Text(pet?.name.orEmpty(), style = MaterialTheme.typography.titleLarge)
            }
            DrawerLink("Прививки и обработки", TreatmentsIcon, onTreatments)
            DrawerLink("Лекарства", MedicationsIcon, onMedications)
            DrawerLink("Отчёт в PDF", Icons.Outlined.PictureAsPdf, onExport)
            DrawerLink("Профиль питомца", PetProfileIcon, onEdit)
            // Of the links, only the feedback link can show the new-item dot.
            DrawerLink("Обратная связь", FeedbackIcon, onFeedback, dot = feedbackDot)
            DrawerLink("Другой питомец", PersonIcon, onSwitchPet)
            HorizontalDivider(modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp))
            // Groups appear in their enum declaration order. Inside a group, `filter` keeps
            // `MetricType` declaration order.
            MetricGroup.entries.forEach { group ->
                val metrics = MetricType.entries.filter { it.group == group }
                // A group with no metrics gets no header at all; this skips straight to the next
                // group.
                if (metrics.isEmpty()) return@forEach
                Text(
                    group.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 28.dp, vertical = 8.dp),
                )
                metrics.forEach { type ->
                    val isPinned = type in pinned
                    // `selected` is always false, so the drawer never highlights a current metric.
                    NavigationDrawerItem(
                        icon = { Icon(type.icon, contentDescription = null, tint = type.accent()) },
                        label = { Text(type.title) },
                        selected = false,
                        onClick = { onOpenMetric(type) },
                        badge = {
                            IconButton(onClick = { onTogglePin(type, !isPinned) }) {
                                // The filled or outlined icon and its content description switch
                                // together, so the accessibility label names the action a tap will
                                // perform.
                                Icon(
                                    if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                                    contentDescription = if (isPinned) "Открепить: ${type.title}" else "Закрепить: ${type.title}",
                                    tint = if (isPinned) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
                    )
                }
            }
        }
    }
}

/** Пункт меню с разделом питомца; [dot] — отметка о новом. */
@Composable
private fun DrawerLink(label: String, icon: ImageVector, onClick: () -> Unit, dot: Boolean = false) {
    // When `dot` is false the badge slot is null and nothing is drawn there. When it is true, the
    // badge is an 8 dp circle in the error color. The item padding matches the metric rows, so all
    // entries line up.
    NavigationDrawerItem(
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label) },
        selected = false,
        onClick = onClick,
        badge = if (dot) {
            { Box(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error)) }
        } else null,
        modifier = Modifier.padding(NavigationDrawerItemDefaults.ItemPadding),
    )
}
