/*
 * Shows a dialog for choosing which pets take part in a new record and passes the chosen ids to
 * onStart. The list of pets loads once from the repository, and the chosen ids are kept as a set
 * of ids in Compose state. Each tap on a row adds or removes that pet's id. The pet given by
 * required stays in the set, so onStart always receives at least that id.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.ui.common.PetAvatar

/**
 * Lets the user pick each pet that takes part in a new record. The pet given by
 * [required] starts selected and can't be unchecked.
 */
@Composable
fun PickPetsDialog(
    title: String,
    required: Long,
    onDismiss: () -> Unit,
    onStart: (List<Long>) -> Unit,
) {
    // Stays empty until the repository call returns, so at first the dialog shows only the hint
    // text and no rows.
    var pets by remember { mutableStateOf<List<Pet>>(emptyList()) }
    // Starts as just the required id, and no row can remove it, so the confirm button's non-empty
    // check never disables it here.
    var chosen by remember { mutableStateOf(setOf(required)) }
    // Keyed on Unit, so the load runs once while the dialog stays in composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { pets = Graph.repository.petsAcceptingData() }

    // Confirming passes the set in insertion order: required first, then the other ids in the
    // order they were added.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onStart(chosen.toList()) },
                enabled = chosen.isNotEmpty(),
            ) { Text("Продолжить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    "Отметьте всех, кто участвует. Запись появится у каждого.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(8.dp))
                // A required id with no matching pet gets no row, yet it still goes to onStart.
                pets.forEach { pet ->
                    val lock = pet.id == required
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !lock) {
                                // Toggles membership, so the set holds no duplicates; e.g. with
                                // {1}, tapping pet 3 gives {1, 3}, and tapping it again gives {1}.
                                chosen = if (pet.id in chosen) chosen - pet.id else chosen + pet.id
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // With onCheckedChange set to null, the checkbox only shows the state, and
                        // the row's clickable handles each toggle.
                        Checkbox(checked = pet.id in chosen, onCheckedChange = null, enabled = !lock)
                        PetAvatar(pet, 40.dp)
                        Text(pet.name, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
    )
}
