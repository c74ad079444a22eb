/*
 * Renders a modal bottom sheet that manages sharing for one pet, driven entirely by ShareViewModel
 * state. Each pet id gets its own model through the "share_$petId" key, and the factory receives
 * the pet's uuid. Every button and text field only forwards to model methods; the sheet itself
 * keeps no state beyond sheet and scroll state. The expected order is to invite by email, then
 * press confirm on a pending row to switch the form to code entry, then submit the code. "Назад"
 * calls stopConfirming and returns to the email step.
 */
package com.zenranex.app.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.zalravik.shared.Ownership

/**
 * Manage who can see and act on one pet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharePetSheet(
    petId: Long,
    petUuid: String,
    petName: String,
    onDismiss: () -> Unit,
    model: ShareViewModel = viewModel(key = "share_$petId", factory = ShareViewModel.factory(petUuid)),
) {
    // Each new state the model emits recomposes the sheet, and collection pauses while the
    // lifecycle is below STARTED.
    val s by model.state.collectAsStateWithLifecycle()
    // Setting skipPartiallyExpanded to true makes the sheet open fully expanded, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // This fires on swipe-down or a scrim tap, and the caller must take the sheet out of
    // composition for it to actually close.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // Scrolling lets long access lists fit inside the sheet, and the navigation bar padding
        // keeps the bottom buttons above the system bar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding(),
        ) {
            Text("Доступ: $petName", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            Text(
                "Доверенный человек сможет вести дневник здоровья и получать напоминания о лекарствах. " +
                    "Менять профиль, удалять питомца и открывать доступ другим он не сможет.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))

            // The spinner is added above the content instead of replacing it, so existing rows
            // stay visible while loading.
            if (s.loading) {
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                }
            }

            // Ownership transfer in progress, if any.
            s.transfer?.let { t ->
                HorizontalDivider()
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Передача статуса владельца: ${t.toEmail}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // When running is true, the remaining cooling time from leftText is shown;
                        // otherwise a waiting-for-consent notice appears.
                        Text(
                            if (t.running) "согласие получено, владение перейдёт ${leftText(t.completesAt)}"
                            else "ждём согласия — пока его нет, ничего не произойдёт",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    TextButton(onClick = { model.cancelTransfer() }) { Text("Отменить") }
                }
            }

            // Existing access rows.
            s.rows.forEach { row ->
                HorizontalDivider()
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(row.email, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            row.state,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Pending rows offer confirmation, which moves the form below to the code step
                    // for that email.
                    if (row.pending) {
                        TextButton(onClick = { model.startConfirming(row.email) }) { Text("Подтвердить") }
                    }
                    // Transfer is offered only on non-pending rows and only while no transfer
                    // exists, so this sheet never starts a second transfer alongside one in
                    // progress.
                    if (!row.pending && s.transfer == null) {
                        TextButton(onClick = { model.offerTransfer(row.email) }) { Text("Передать") }
                    }
                    // Removal is offered on every row, whether it is pending or not.
                    TextButton(onClick = { model.revoke(row.email) }) { Text("Убрать") }
                }
            }

            Spacer(Modifier.height(12.dp))

            // A null confirming value selects the email step; otherwise it holds the email being
            // confirmed.
            if (s.confirming == null) {
                // Step one: invite by email.
                OutlinedTextField(
                    value = s.email,
                    onValueChange = model::setEmail,
                    label = { Text("Email надёжного человека") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Step two: enter the code the invitee sees in their pet list.
                Text(
                    "Код, который назвал ${s.confirming}. Он видит его у себя в списке питомцев.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // The NumberPassword keyboard shows digits and masks the input, and the label
                // takes its digit count from CODE_LENGTH.
                OutlinedTextField(
                    value = s.code,
                    onValueChange = model::setCode,
                    label = { Text("${ShareUiState.CODE_LENGTH}-значный код") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Copying to a local lets the compiler smart-cast it to non-null, which it won't do
            // for a property read through s.
            val message = s.message
            if (message != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (s.messageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (s.confirming != null) {
                    TextButton(onClick = { model.stopConfirming() }) { Text("Назад") }
                    Spacer(Modifier.height(0.dp))
                }
                // The enable flag, the click target and the label at the next lines all branch on
                // the same confirming check, so the button always submits the step that is
                // visible.
                Button(
                    enabled = !s.busy && s.canSubmit,
                    onClick = if (s.confirming == null) model::invite else model::confirm,
                ) {
                    Text(if (s.confirming == null) "Пригласить" else "Открыть доступ")
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Turns an optional timestamp into remaining-time text, falling back to "скоро" when it is null or
 * does not parse. Otherwise Ownership computes the time left from now, and Ownership.leftText
 * formats that duration.
 */
private fun leftText(completesAt: String?): String {
    // runCatching absorbs the parse exception that Instant.parse throws for anything other than an
    // ISO-8601 instant such as one ending in Z, so a bad value yields the fallback instead of
    // crashing the composition.
    val instant = completesAt?.let { runCatching { java.time.Instant.parse(it) }.getOrNull() } ?: return "скоро"
    val left = Ownership.coolingLeft(instant, java.time.Instant.now())
    return Ownership.leftText(left)
}
