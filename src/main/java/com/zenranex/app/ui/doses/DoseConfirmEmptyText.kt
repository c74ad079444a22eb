/*
 * Shows the placeholder message for when nothing is due, in muted body text with vertical padding.
 * It is an extension on LazyItemScope, so it can only be called from inside a lazy list item.
 */
package com.zenranex.app.ui.doses

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.DoseConfirmEmptyText() {
    Text(
        "Сейчас ничего давать не нужно.",
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 24.dp),
    )
}
