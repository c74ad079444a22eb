/*
 * Suspends while Graph.feedback refreshes its unread state, so it must be called from a coroutine.
 */
package com.zenranex.app.ui.petpicker

import com.zenranex.app.Graph

internal suspend fun refreshFeedbackUnread() {
    Graph.feedback.refreshUnread()
}
