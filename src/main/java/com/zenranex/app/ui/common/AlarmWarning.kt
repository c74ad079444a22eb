package com.zenranex.app.ui.common

import com.zenranex.app.notify.AlarmRequirement

/**
 * UI state for an alarm warning: the warning [level] and the alarm requirements that are
 * [missing] on the device.
 */
data class AlarmWarning(
    /** null = nothing to warn about. */
    val level: AlarmWarningLevel?,
    val missing: List<AlarmRequirement>,
    /** true once a check has run. */
    val checked: Boolean = false,
) {
    /**
     * Depends only on level. A non-empty missing list with a null level stays hidden.
     */
    val visible: Boolean get() = level != null
}
