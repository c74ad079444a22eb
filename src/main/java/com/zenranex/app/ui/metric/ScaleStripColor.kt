/*
 * Exposes stripColor as a singleton composable function value that maps each StripCell to its
 * Color.
 */
package com.zenranex.app.ui.metric

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenranex.app.domain.chart.StripCell

internal object ScaleStripColor : @Composable (StripCell) -> Color {
    @Composable override fun invoke(cell: StripCell): Color = stripColor(cell)
}
