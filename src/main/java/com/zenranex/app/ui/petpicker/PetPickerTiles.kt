package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.AppIcons
import com.zenranex.app.ui.common.PetAvatar
import java.time.Instant
import ru.zalravik.protocol.PendingInvite
import ru.zalravik.protocol.TransferView
import ru.zalravik.shared.Ownership

private val TileShape = RoundedCornerShape(20.dp)

/**
 * Карточка питомца: аватар, кличка, вид и возраст. Значок внимания — при [needsAttention];
 * [view] — идущая передача статуса владельца. Меню доступа есть только у своих питомцев.
 */
@Composable
internal fun PetTile(
    pet: Pet,
    needsAttention: Boolean,
    view: TransferView?,
    onClick: () -> Unit,
    onShare: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = TileShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Box(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PetAvatar(pet, 72.dp)
                Spacer(Modifier.height(8.dp))
                Text(
                    pet.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    listOfNotNull(pet.species.title, pet.ageText()).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (!pet.owner) {
                    Text(
                        "доступ от ${pet.sharedBy ?: "другого человека"}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                if (view != null) {
                    Text(
                        if (view.incoming) "станет вашим ${leftText(view.completesAt)}"
                        else "перейдёт к ${view.toEmail} ${leftText(view.completesAt)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (needsAttention) {
                Icon(
                    AppIcons.alert,
                    contentDescription = "Требует внимания",
                    modifier = Modifier.align(Alignment.TopStart).padding(10.dp).size(20.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
            if (pet.owner) {
                val menuIcon = remember(pet) { PetTileMenuIcon(pet) }
                IconButton(onClick = onShare, modifier = Modifier.align(Alignment.TopEnd)) { menuIcon() }
            }
        }
    }
}

/** Плитка «+»: добавить питомца. */
@Composable
internal fun AddPetTile(onAddPet: () -> Unit) {
    Card(
        onClick = onAddPet,
        modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
        shape = TileShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                Icons.Rounded.Add,
                contentDescription = "Добавить питомца",
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Text(
                "Добавить",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/** Приглашение к чужому питомцу: код, который нужно назвать владельцу. */
@Composable
internal fun InviteTile(invite: PendingInvite) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = TileShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                invite.petName,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "приглашение" + (invite.invitedBy?.let { " от $it" } ?: ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(invite.code, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                "Назовите код владельцу",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Строка о непрочитанных ответах поддержки. */
@Composable
internal fun FeedbackNotice(unread: Int, onFeedback: () -> Unit) {
    Card(
        onClick = onFeedback,
        modifier = Modifier.fillMaxWidth(),
        shape = TileShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Поддержка ответила", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    "Непрочитанных сообщений: $unread",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            }
        }
    }
}

/** Предложение принять статус владельца питомца. */
@Composable
internal fun TransferOffer(view: TransferView, onAccept: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = TileShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                "${view.fromEmail} передаёт вам статус владельца: ${view.petName}",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                Ownership.NOTICE,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                Button(onClick = onAccept) { Text("Принять") }
            }
        }
    }
}

/** Остаток паузы до смены владельца; «скоро», если срок не задан или не читается. */
private fun leftText(completesAt: String?): String {
    val instant = completesAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return "скоро"
    return Ownership.leftText(Ownership.coolingLeft(instant, Instant.now()))
}
