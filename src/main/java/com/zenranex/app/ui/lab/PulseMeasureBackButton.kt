/*
 * Draws a back-arrow icon button that calls onBack when tapped. The auto-mirrored icon flips in
 * right-to-left layouts.
 */
package com.zenranex.app.ui.lab

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun PulseMeasureBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}
