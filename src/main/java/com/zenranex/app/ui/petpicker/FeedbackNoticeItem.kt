/*
 * Grid-item wrapper that shows the feedback notice with the unread count; reading the state's
 * value inside this item makes it recompose whenever the count changes.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyGridItemScope.FeedbackNoticeItem(
    feedbackUnread: State<Int>,
    onFeedback: () -> Unit,
) {
    FeedbackNotice(feedbackUnread.value, onFeedback)
}
