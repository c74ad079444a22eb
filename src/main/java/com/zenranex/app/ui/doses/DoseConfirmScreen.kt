/*
 * Renders a screen for confirming pet doses: a Scaffold whose list holds one card per pet, and
 * each card lists that pet's doses as tappable rows. State comes from DoseConfirmViewModel. Taps
 * travel up from DoseRow through PetDoseCard's onToggle to viewModel.toggle, and the state the
 * view model emits afterwards recomposes the rows. The close icon and the bottom button both call
 * onDone. Each row shows one of four statuses: given, not yet open, missed or ready to give;
 * whenOpens builds the opening label for doses that are not yet open.
 */
package com.zenranex.app.ui.doses

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenranex.app.domain.ScheduledDose
import com.zenranex.app.ui.common.PetAvatar
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseWindow

/**
 * Приём доз: карточки питомцев с их препаратами.
 * При `slot == null` используется общий экран для всех слотов.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DoseConfirmScreen(
    slot: DoseSlot?,
    onDone: () -> Unit,
    viewModel: DoseConfirmViewModel = viewModel(
        key = "doses_${slot?.name ?: "all"}",
        factory = DoseConfirmViewModel.factory(slot),
    ),
) {
    // The default view model key is "doses_" plus the slot name, or "doses_all" when slot is null,
    // so each slot keeps its own view model instance. Reading state through the delegate
    // recomposes the screen on every emission, and collection pauses while the lifecycle is below
    // STARTED.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // The content padding from the Scaffold is applied to the LazyColumn so the list is not drawn
    // under the top or bottom bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.headerTitle) },
                navigationIcon = {
                    IconButton(onClick = onDone) { DoseConfirmCloseIcon() }
                },
            )
        },
        bottomBar = {
            // Кнопку показываем, когда данные загружены.
            if (!state.loading) {
                // navigationBarsPadding lifts the button above the system navigation bar before
                // the 20dp padding is added.
                Column(modifier = Modifier.navigationBarsPadding().padding(20.dp)) {
                    // Both labels call onDone. Only the text tells the user whether every dose is
                    // finished.
                    Button(
                        onClick = onDone,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                    ) { Text(if (state.everythingDone) "Готово" else "Назад") }
                }
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Пустое состояние — отдельным элементом списка.
            if (state.isEmpty) {
                item { DoseConfirmEmptyText() }
            }
            // No key is given, so Compose tracks each card by its position in state.pets.
            items(state.pets.size) { idx ->
                val doses = state.pets[idx]
                // The row's DoseItem carries its medication, and with it the pet, so a toggle
                // always targets that pet's dose.
                PetDoseCard(doses) { item -> viewModel.toggle(item) }
            }
        }
    }
}

/**
 * Draws one pet's card: a header with the avatar, the name and a summary, followed by one DoseRow
 * per item. Row clicks are passed out as onToggle(item), so the caller decides what toggling does.
 */
@Composable
internal fun PetDoseCard(petDoses: PetDoses, onToggle: (DoseItem) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PetAvatar(petDoses.pet, 64.dp)
                Spacer(Modifier.size(14.dp))
                // weight(1f) gives the name column whatever width is left after the 64dp avatar
                // and the 14dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(petDoses.pet.name, style = MaterialTheme.typography.titleLarge)
                    // The count covers all items, including those already given. For example,
                    // three items with one taken still shows "препаратов: 3".
                    Text(
                        text = if (petDoses.allTaken) "всё дано" else "препаратов: " + petDoses.items.size,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (petDoses.allTaken) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Each row is followed by an 8dp spacer, including the last one.
            for (item in petDoses.items) {
                DoseRow(item) { onToggle(item) }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Подпись для ещё не открытой дозы: граница гибкого слота или время за 30 минут до приёма. */
@Composable
private fun whenOpens(dose: ScheduledDose): String {
    // A flexible slot returns its lower bound string as it is, without the "с" prefix.
    if (dose.slot.flexible) {
        return dose.slot.lower
    }
    // The label shifts the dose time back by EARLY_MINUTES. If that is 30, a dose at 08:15 gives
    // 07:45, and a dose at 00:10 wraps to 23:40.
    val time = dose.at.minusMinutes(DoseWindow.EARLY_MINUTES)
    // %02d zero-pads both fields, so 7:05 prints as "с 07:05".
    return "с %02d:%02d".format(time.hour, time.minute)
}

@Composable
private fun DoseRow(item: DoseItem, onClick: () -> Unit) {
    // The background animates between primaryContainer and surfaceVariant whenever taken flips,
    // instead of switching at once.
    val background by animateColorAsState(
        if (item.taken) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        label = "doseRowBackground",
    )
    val content = if (item.taken) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Недоступная доза приглушена и не реагирует на нажатие.
    val dimmed = !item.taken && !item.confirmable
    // Modifier order matters here. clip comes before background, so the fill and the ripple follow
    // the rounded shape. alpha dims the whole row. padding comes after clickable, so the padded
    // area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .alpha(if (dimmed) 0.45f else 1f)
            .clickable(enabled = !dimmed, onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the check circle: filled with primary and holding a check mark when taken,
        // otherwise an empty surface-coloured circle.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(if (item.taken) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface),
            contentAlignment = Alignment.Center,
        ) {
            if (item.taken) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.dose.medication.name,
                color = content,
                fontWeight = FontWeight.Medium,
                textDecoration = if (item.taken) TextDecoration.LineThrough else null,
                style = MaterialTheme.typography.titleMedium,
            )
            // The second line is the dose text, with " · критично" appended for critical
            // medications.
            Text(
                buildString {
                    append(item.dose.medication.doseText)
                    if (item.dose.medication.critical) append(" · критично")
                },
                color = content,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Status precedence runs as follows. taken is checked first, so a given dose shows "дано"
        // whatever its window state. Next, WAITING shows the opening time, and MISSED shows
        // "пропущено". Any other state shows "дать".
        Text(
            when {
                item.taken -> "дано"
                item.state == DoseWindow.State.WAITING -> whenOpens(item.dose)
                item.state == DoseWindow.State.MISSED -> "пропущено"
                else -> "дать"
            },
            color = content,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
