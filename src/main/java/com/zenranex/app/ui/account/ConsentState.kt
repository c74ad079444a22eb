package com.zenranex.app.ui.account

/** Состояние экрана согласия. */
sealed interface ConsentState {
    data object Loading : ConsentState

    /** Текст согласия загружен. */
    data class Ready(
        val version: String,
        val paragraphs: List<String>,
    ) : ConsentState {
        /** Версия для показа: три части `a-b-c` в обратном порядке через точку. */
        val humanVersion: String
            get() {
                // "1-2-3" shows as "3.2.1"; any other part count, such as "1-2" or an empty
                // string, is shown unchanged.
                val parts = version.split('-')
                return if (parts.size == 3) "${parts[2]}.${parts[1]}.${parts[0]}" else version
            }
    }

    data class Failed(val reason: String) : ConsentState
}
