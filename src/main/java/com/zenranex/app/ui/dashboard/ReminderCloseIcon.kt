package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenranex.app.ui.common.AppIcons

/** Иконка «закрыть» карточки напоминания. */
@Composable
internal fun ReminderCloseIcon(onContainer: Color) = Icon(
    imageVector = AppIcons.close,
    contentDescription = "Свернуть",
    modifier = Modifier.size(18.dp),
    tint = onContainer,
)
