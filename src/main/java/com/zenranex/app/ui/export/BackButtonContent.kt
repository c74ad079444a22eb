/*
 * Stores a back action and, when invoked inside a composition, draws an icon-only button that runs
 * that action on click.
 */
package com.zenranex.app.ui.export

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Icon button that calls onBack.
 */
internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The arrow comes from the auto-mirrored set, so it flips in right-to-left layouts; screen
        // readers announce the Russian content description.
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") },
        )
    }
}
