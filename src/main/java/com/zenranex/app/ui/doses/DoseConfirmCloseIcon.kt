/*
 * Shows the Material filled Close icon, with a content description for screen readers.
 */
package com.zenranex.app.ui.doses

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun DoseConfirmCloseIcon() {
    Icon(Icons.Filled.Close, "Закрыть")
}
