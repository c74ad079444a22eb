package com.zenranex.app.ui.export

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Icon button that calls onBack; the icon lambda is shared.
 */
internal class BackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = ComposableSingletons.ExportScreenKt.lambda_2,
        )
    }
}
