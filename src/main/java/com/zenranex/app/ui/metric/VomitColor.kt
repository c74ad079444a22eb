package com.zenranex.app.ui.metric

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Vomit colour used by the vomit chart. */
internal object VomitColor : @Composable (Int) -> Color {
    /**
     * Delegates to vomitColor, so it returns vomitColor(i) for any index.
     */
    @Composable override fun invoke(i: Int): Color = vomitColor(i)
}
