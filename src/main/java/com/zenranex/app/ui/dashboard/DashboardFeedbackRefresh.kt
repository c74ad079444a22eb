package com.zenranex.app.ui.dashboard

import com.zenranex.app.Graph

/** Освежить счётчик непрочитанного фидбека. */
internal suspend fun refreshFeedbackUnread() {
    // Suspend function, so it must be called from a coroutine.
    Graph.feedback.refreshUnread()
}
