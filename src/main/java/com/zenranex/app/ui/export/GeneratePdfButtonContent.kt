/*
 * Supplies the content of the PDF-generation button by reading the shared export state: a small
 * progress spinner while generation is running, otherwise the Russian label asking to build the
 * PDF.
 */
package com.zenranex.app.ui.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class GeneratePdfButtonContent(
    private val state: State<ExportState>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // Reading state.value here ties this content to the state, so it recomposes and swaps
        // between spinner and label whenever generating flips.
        if (state.value.generating) {
            // The 18dp height and onPrimary colour fit the spinner onto a filled primary button.
            CircularProgressIndicator(
                modifier = Modifier.height(18.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(
                modifier = Modifier.height(height = 0.dp),
            )
        } else {
            Text(
              text = "Сформировать PDF",
            )
        }
    }
}
