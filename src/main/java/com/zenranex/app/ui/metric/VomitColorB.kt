package com.zenranex.app.ui.metric

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Same result as VomitColorA; both return vomitColor(i) for any index.
 */
internal object VomitColorB : @Composable (Int) -> Color {
    @Composable override fun invoke(i: Int): Color = vomitColor(i)
}
