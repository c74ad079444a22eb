/*
 * Shows a tappable card in a lazy list item that opens the breathing counter by setting a shared
 * boolean state to true. RespiratoryCounterSection keeps one remembered CounterCardItem per
 * counterOpen instance and invokes it with the item scope. The card's body is the
 * breathCounterCardContent lambda: an icon, a title with a hint, and a trailing chevron. Whoever
 * owns counterOpen watches it to show the counter. This code only sets it to true and never back
 * to false.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the shared open flag, so the remembered instance keeps writing to the same MutableState
 * across recompositions.
 */
private class CounterCardItem(
    private val counterOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(@Suppress("unused") itemScope: LazyItemScope) {
        // A click writes true, so repeated taps while already open store the same value again.
        Card(
            onClick = { counterOpen.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
            ),
            content = breathCounterCardContent,
        )
    }
}

/** Содержимое карточки: что делает счётчик дыхания. */
internal val breathCounterCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services read
        // only the two texts.
        Icon(Icons.Filled.TouchApp, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width the two icons leave, which keeps the
        // chevron pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                "Посчитать дыхание",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            Text(
                "Касайтесь экрана на каждом вдохе — частота посчитается сама",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
            )
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/** Переход к счётчику дыхания. */
@Composable
internal fun LazyItemScope.RespiratoryCounterSection(counterOpen: MutableState<Boolean>) {
    // Keyed on counterOpen, so a new CounterCardItem is built only when a different MutableState
    // object is passed in.
    val card = remember(counterOpen) { CounterCardItem(counterOpen) }
    card(this)
}
