/*
 * Asks whether a pet on this phone is the same pet as the one with a matching name in the account,
 * and reports the answer through two callbacks. Local state tracks which mode the card is in and
 * holds the draft of a new name. Choosing "same" calls onSame straight away. Choosing "different"
 * opens a rename form whose button passes the typed name to onDifferent. The card changes no data
 * itself: the merge or rename is left to whoever supplies the callbacks.
 */
package com.zenranex.app.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.sync.NameClash

/**
 * Вопрос «это один и тот же питомец?», когда кличка на телефоне совпала
 * с кличкой в учётной записи.
 *
 * Если ответ «да» — записи с телефона добавятся к карточке существующего питомца.
 * Если «нет» — питомца на телефоне нужно переименовать.
 */
@Composable
fun NameClashCard(
    clash: NameClash,
    onSame: () -> Unit,
    onDifferent: (renameTo: String) -> Unit
) {
    // Keyed on localPetId, so showing a clash for another phone pet starts again in question mode
    // instead of keeping the previous card's choice; a new clash with the same localPetId keeps
    // the current mode.
    var separating by remember(clash.localPetId) { mutableStateOf(false) }
    // The draft starts as the phone pet's current name and, like the mode flag, resets only when
    // localPetId changes.
    var newName by remember(clash.localPetId) { mutableStateOf(clash.localName) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Одинаковая кличка",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )

            Text(
                "В учётной записи уже есть «${clash.serverName}», " +
                    "и на этом телефоне тоже есть «${clash.localName}». " +
                    "Это один и тот же питомец?",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )

            // Question mode shows "same" and "different"; after "different" the card shows the
            // rename form until "Back" is pressed.
            if (!separating) {
                Text(
                    "Если тот же — записи с телефона добавятся к его карточке, " +
                        "а сведения о питомце возьмутся из учётной записи: там могли быть " +
                        "заполнены порода и дата рождения.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // onSame is passed unchanged and separating is left as it is, so what the card
                    // shows after a merge depends on the caller.
                    Button(onClick = onSame) { Text("Да, это он") }
                    OutlinedButton(onClick = { separating = true }) { Text("Нет, разные") }
                }
            } else {
                Text(
                    "Тогда переименуйте того, что на телефоне, — иначе в списке " +
                        "будут два одинаковых имени.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSecondaryContainer
                )

                // Edits stay in newName and reach the caller only when the rename button is
                // pressed.
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Новая кличка") },
                    singleLine = true
                )

                // Переименовать в то же самое значит не переименовать вообще.
                val same = newName.isNotBlank() &&
                    newName.trim().lowercase() == clash.serverName.trim().lowercase()

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Enabled only for a non-blank name that differs from serverName after
                    // trimming and lowercasing: with serverName "Барсик", typing " барсик " keeps
                    // it disabled. The callback receives newName as typed, surrounding spaces
                    // included.
                    Button(
                        onClick = { onDifferent(newName) },
                        enabled = newName.isNotBlank() && !same
                    ) { Text("Переименовать") }
                    // Only the mode flag is reset, so going back and choosing "different" again
                    // shows the last draft, not the original name.
                    OutlinedButton(onClick = { separating = false }) { Text("Назад") }
                }
            }
        }
    }
}
