package com.zenranex.app.ui.metric

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Close icon button. Every click calls onDismiss directly, with no confirmation step.
 */
@Composable
internal fun BreathCounterDismissButton(onDismiss: () -> Unit) {
    IconButton(
        onClick = onDismiss,
        content = { Icon(Icons.Filled.Close, contentDescription = null) },
    )
}
