package com.zenranex.app.ui.metric

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenranex.app.ui.common.urineMannerColor

/**
 * Same mapping as urineMannerColor; it delegates to urineMannerColor for every index.
 */
internal object UrineMannerColor : @Composable (Int) -> Color {
    @Composable override fun invoke(i: Int): Color = urineMannerColor(i)
}
