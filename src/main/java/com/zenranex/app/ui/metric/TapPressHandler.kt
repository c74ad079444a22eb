package com.zenranex.app.ui.metric

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

/** Обработчик нажатия: вызывает [onTap] при каждом нажатии. */
internal fun tapPressHandler(onTap: () -> Unit): suspend PressGestureScope.(Offset) -> Unit = {
    onTap()
}
