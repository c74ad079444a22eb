package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Resolves the item at the index, then applies span to that item.
 */
class DashboardItemSpan8<T>(private val span: (LazyGridItemSpanScope, T) -> GridItemSpan, private val items: List<T>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index]) }
