package com.zenranex.app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.NotificationsNone
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.ui.graphics.vector.ImageVector

/** Общие иконки приложения. */
object AppIcons {
    /** Предупреждение. */
    val alert: ImageVector get() = Icons.Rounded.WarningAmber

    /** Закрыть / свернуть. */
    val close: ImageVector get() = Icons.Rounded.Close

    /** Обмен с сервером. */
    val sync: ImageVector get() = Icons.Rounded.Sync

    /** Уведомления (центр свёрнутых предупреждений). */
    val notice: ImageVector get() = Icons.Rounded.NotificationsNone
}
