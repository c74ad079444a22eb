package com.zenranex.app.ui.common

/** How urgent the reminder warning is. */
enum class AlarmWarningLevel {
    /** Critical reminders would not fire. */
    CRITICAL,

    /** Reminders may be delayed or not shown. */
    REGULAR,
}
