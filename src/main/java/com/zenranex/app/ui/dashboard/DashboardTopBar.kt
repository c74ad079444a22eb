/*
 * Renders the dashboard's top app bar from parameters alone: it holds no state and forwards every
 * tap to a callback. The menu button can carry a small dot. The title area (avatar, name and
 * optional subtitle) is one clickable region that calls `onSwitchPet`. The actions slot delegates
 * to `AlertsButton` with the hidden-alert count.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.PetAvatar

/**
 * Верхняя панель дашборда: меню (с точкой, если поддержка ответила), питомец с подписью
 * (нажатие — к списку питомцев) и кнопка свёрнутых предупреждений.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardTopBar(
    pet: Pet?,
    subtitle: String,
    onSwitchPet: () -> Unit,
    onOpenMenu: () -> Unit,
    showFeedbackDot: Boolean,
    hiddenAlertCount: Int,
    onOpenAlerts: () -> Unit,
) {
    TopAppBar(
        navigationIcon = {
            IconButton(onClick = onOpenMenu) {
                // The Box stacks the dot over the menu icon, aligned to its top-end corner,
                // instead of placing it beside the icon.
                Box {
                    Icon(Icons.Filled.Menu, contentDescription = "Меню")
                    if (showFeedbackDot) {
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.error),
                        )
                    }
                }
            }
        },
        title = {
            Row(
                modifier = Modifier.clickable(onClick = onSwitchPet),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With no pet, the avatar and spacer are omitted and the name line shows an empty
                // string.
                pet?.let {
                    PetAvatar(it, 36.dp)
                    Spacer(Modifier.size(10.dp))
                }
                Column {
                    // One line with an ellipsis keeps a long name from wrapping and making the bar
                    // taller.
                    Text(
                        pet?.name.orEmpty(),
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank subtitle (empty or only whitespace) skips the second line, so the
                    // name sits alone in the vertically centred row.
                    if (subtitle.isNotBlank()) {
                        Text(
                            subtitle,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        },
        actions = { AlertsButton(hiddenAlertCount, onOpenAlerts) },
    )
}
