package com.zenranex.app.ui.metric

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenranex.app.ui.common.urineMannerColor

/**
 * Identical to UrineMannerColorA; both return urineMannerColor(i) for any index.
 */
internal object UrineMannerColorB : @Composable (Int) -> Color {
    @Composable override fun invoke(i: Int): Color = urineMannerColor(i)
}
