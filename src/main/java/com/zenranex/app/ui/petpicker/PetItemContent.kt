/*
 * Draws one pet's grid tile: it picks the pet by position, works out whether the pet needs
 * attention from the alarm warning and the reminder and medication sets, and finds any running
 * transfer by the pet's sync UUID.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.AlarmWarning
import ru.zalravik.protocol.TransferView

@Composable
internal fun LazyGridItemScope.PetItemContent(
    index: Int,
    pets: List<Pet>,
    running: Map<String, TransferView>,
    onPetSelected: (Long) -> Unit,
    alarmWarning: AlarmWarning?,
    withReminders: State<Set<Long>>,
    withMedications: State<Set<Long>>,
    sharing: MutableState<Pet?>,
) {
    val pet = pets[index]
    val needsAttention = petNeedsAttention(alarmWarning, withReminders, withMedications, pet)
    // A pet with no entry in running gets a null view.
    val view = running.get(pet.sync.uuid)
    PetTile(
        pet = pet,
        needsAttention = needsAttention,
        view = view,
        onClick = { onPetSelected(pet.id) },
        onShare = { sharing.value = pet },
    )
}
