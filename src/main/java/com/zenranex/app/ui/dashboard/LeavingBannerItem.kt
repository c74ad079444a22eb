/*
 * Draws the leaving banner as a grid item, passing the requested timestamp and a cancel action
 * that calls cancelDelete on the view model.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LeavingBannerItem(
    private val requested: Long,
    private val viewModel: DashboardViewModel,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Keyed on viewModel so the lambda is rebuilt only when the view model instance changes.
        val cancel = remember(viewModel) { { viewModel.cancelDelete() } }
        LeavingBanner(requestedAt = requested, onCancel = cancel)
    }
}
