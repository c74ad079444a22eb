/*
 * Lays out the pet picker screen as a fixed header column above a two-column lazy grid. The grid
 * order is fixed: an optional full-width feedback notice, full-width cards for incoming transfers,
 * one tile per pet, one tile per pending invite, then the add tile. Callbacks, the view model and
 * shared state such as `sharing`, `running` and the reminder and medication id sets pass straight
 * through to the item composables. The only state created here is the grid's scroll state.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.AlarmWarning
import com.zenranex.app.ui.common.SyncButton
import com.zenranex.app.ui.common.UpdateNotice

import ru.zalravik.protocol.PendingInvite
import ru.zalravik.protocol.TransferView

/**
 * Тело экрана выбора питомца: шапка, подзаголовок и сетка карточек.
 */
@Composable
internal fun PetPickerBody(
    padding: PaddingValues,
    petsState: State<List<Pet>>,
    pendingInvitesState: State<List<PendingInvite>>,
    transfersState: State<List<TransferView>>,
    unreadState: State<Int>,
    withMedications: State<Set<Long>>,
    withReminders: State<Set<Long>>,
    alarmWarning: AlarmWarning,
    running: Map<String, TransferView>,
    onPetSelected: (Long) -> Unit,
    onFeedback: () -> Unit,
    onAddPet: () -> Unit,
    onAccount: () -> Unit,
    viewModel: PetPickerViewModel,
    // питомец, для которого открыт диалог «поделиться»
    sharing: MutableState<Pet?>,
) {
    // Reading these through `by` delegates during composition makes this body recompose whenever
    // the pet, invite or transfer lists change.
    val pets by petsState
    val pendingInvites by pendingInvitesState
    val transfers by transfersState
    Column(Modifier.fillMaxSize().padding(padding)) {
        Column(Modifier.padding(start = 20.dp, top = 24.dp, end = 20.dp, bottom = 8.dp)) {
            // Шапка: название приложения и кнопка аккаунта.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title's weight of 1f takes all leftover width, which pushes the sync and
                // account buttons to the row's end.
                Text("Мурметрика", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                SyncButton()
                IconButton(onClick = onAccount) { Icon(Icons.Rounded.Person, contentDescription = null) }
            }
            // Подзаголовок: подсказка для пустого списка или приглашение выбрать питомца.
            val petsEmpty = pets.isEmpty()
            Text(
                if (petsEmpty) "Добавьте первого питомца, чтобы начать вести дневник здоровья" else "Выберите питомца",
                Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Индикатор доступного обновления.
            UpdateNotice(Modifier.padding(top = 12.dp))
        }
        // This scroll state outlives recompositions, and the block below reads it to tell whether
        // the list is at its very top.
        val gridState = rememberLazyGridState()
        // Cards that come in above the tiles while the list is at its top stay in sight: the list
        // stays at its top rather than with the first tile it showed.
        remember(transfers, unreadState.value > 0) {
            // The `remember` keys make this run on first composition and again whenever the
            // transfer list or the unread-above-zero flag changes. For example, suppose the grid
            // is at its top with a pet tile first, and a feedback notice then appears at index 0.
            // Without this call the grid would keep the pet tile anchored and the notice would sit
            // just above the viewport.
            if (gridState.firstVisibleItemIndex == 0 && gridState.firstVisibleItemScrollOffset == 0) gridState.requestScrollToItem(0)
        }
        // Ниже шапки — сетка 2 колонки карточками-плитками.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            state = gridState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The constant key "feedback" allows at most one such item. `maxLineSpan` makes it
            // fill the whole row, which is 2 cells here.
            if (unreadState.value > 0) {
                item(key = "feedback", span = { GridItemSpan(maxLineSpan) }) {
                    FeedbackNoticeItem(feedbackUnread = unreadState, onFeedback = onFeedback)
                }
            }
            // Transfers with `running` set are left out, so only incoming transfers that are not
            // running get a card.
            val incoming = transfers.filter { it.incoming && !it.running }
            // Lazy grid keys must be unique across all items. The "transfer-" and "invite-"
            // prefixes keep these keys apart from pet ids and from each other.
            // `PetPickerItemContent` returns a function, which is invoked with this item scope and
            // the index.
            items(incoming.size, key = { "transfer-${incoming[it].petUuid}" }, span = { GridItemSpan(maxLineSpan) }) { index ->
                    PetPickerItemContent(incoming, viewModel)(this, index)
                }
            // Pet ids serve as keys so each tile keeps its identity when the list changes. With no
            // span given, each pet takes one cell, so there are two per row.
            items(pets.size, key = { pets[it].id }) { index ->
                PetItemContent(index, pets, running, onPetSelected, alarmWarning, withReminders, withMedications, sharing)
            }
            // Invite tiles follow the pets and, like them, take one cell each.
            items(pendingInvites.size, key = { "invite-${pendingInvites[it].id}" }) { index ->
                InviteItemContent(index, pendingInvites)
            }
            // Пункт «+» — последним в сетке.
            item { AddPetTileItem(onAddPet) }
        }
    }
}
