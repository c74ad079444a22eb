package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Maps the index to its item before the span function sees it.
 * Resolves the item at the index, then applies span to that item.
 * Looks up the item at this grid index, then asks span for its width.
 */
class DashboardItemSpan<T>(private val span: (LazyGridItemSpanScope, T) -> GridItemSpan, private val items: List<T>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index]) }
