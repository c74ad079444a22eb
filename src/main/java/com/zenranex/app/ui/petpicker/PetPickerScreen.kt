package com.zenranex.app.ui.petpicker

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.AlarmWarning
import com.zenranex.app.ui.common.rememberAlarmWarning
import com.zenranex.app.ui.share.SharePetSheet

/**
 * Список питомцев: сетка карточек, «+», приглашения и передачи, вход в аккаунт и к ответам поддержки.
 */
@Composable
fun PetPickerScreen(
    onOpenPet: (Long) -> Unit,
    onAddPet: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenFeedback: () -> Unit,
    viewModel: PetPickerViewModel = viewModel(factory = PetPickerViewModel.Factory),
) {
    val petsState = viewModel.pets.collectAsStateWithLifecycle()
    val invitesState = viewModel.invites.collectAsStateWithLifecycle()
    val transfersState = viewModel.transfers.collectAsStateWithLifecycle()
    val withMedications = viewModel.petsWithMedications.collectAsStateWithLifecycle()
    val withReminders = viewModel.petsWithReminders.collectAsStateWithLifecycle()
    val clockNotices by viewModel.clockNotices.collectAsStateWithLifecycle()
    val unreadState = Graph.feedback.unread.collectAsStateWithLifecycle()
    val alarmWarning = rememberAlarmWarning()
    val sharing = remember { mutableStateOf<Pet?>(null) }

    // Пока список на экране, подтягиваем число непрочитанных ответов поддержки.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(Unit) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshFeedbackUnread() }
    }

    // Идущие передачи (согласие уже получено) — по uuid питомца, для его карточки.
    val running = transfersState.value.filter { it.running }.associateBy { it.petUuid }

    Scaffold { padding ->
        PetPickerBody(
            padding = padding,
            petsState = petsState,
            pendingInvitesState = invitesState,
            transfersState = transfersState,
            unreadState = unreadState,
            withMedications = withMedications,
            withReminders = withReminders,
            alarmWarning = alarmWarning,
            running = running,
            onPetSelected = onOpenPet,
            onFeedback = onOpenFeedback,
            onAddPet = onAddPet,
            onAccount = onOpenAccount,
            viewModel = viewModel,
            sharing = sharing,
        )
    }

    sharing.value?.let { pet ->
        SharePetSheet(
            petId = pet.id,
            petUuid = pet.sync.uuid,
            petName = pet.name,
            onDismiss = { sharing.value = null },
        )
    }

    // Уведомления сервера о времени приёма лекарств (clock notices); «Понятно» отмечает их прочитанными.
    if (clockNotices.isNotEmpty()) {
        val onSeen = remember(viewModel) { ClockNoticesSeenAction(viewModel) }
        AlertDialog(
            onDismissRequest = onSeen,
            title = { Text("Время приёма лекарств") },
            text = { Text(clockNotices.joinToString("\n\n")) },
            confirmButton = { TextButton(onClick = onSeen) { Text("Понятно") } },
        )
    }
}

/**
 * Карточке нужно внимание: у питомца есть напоминания, или он получает лекарства,
 * а напоминания о приёме на телефоне могут не сработать.
 */
internal fun petNeedsAttention(
    alarmWarning: AlarmWarning?,
    withReminders: State<Set<Long>>,
    withMedications: State<Set<Long>>,
    pet: Pet,
): Boolean =
    pet.id in withReminders.value ||
        (pet.id in withMedications.value && alarmWarning?.visible == true)
