package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders the list header: the time window's label and, when any records exist, their count.
 */
internal class MetricScreenHeaderItem(
    private val stateDelegate: State<MetricScreenState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading through the delegate during composition makes the header recompose when the
        // screen state changes.
        val state by stateDelegate
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            // weight(1f) takes all spare width, pushing the count to the row's end.
            Text(
                "Записи · ${state.window.label}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            // With no records the count is left out rather than showing 0.
            if (state.records.isNotEmpty()) {
                Text(
                    "${state.records.size}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Сводка перед списком: окно и число записей в нём. */
@Composable
internal fun LazyItemScope.SummarySection(state: State<MetricScreenState>) {
    val header = remember(state) { MetricScreenHeaderItem(state) }
    with(header) { Content() }
}
