package com.zenranex.app.ui.dashboard

/**
 * The key is taken from the item, not its position in the list.
 */
class DashboardItemKey7<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
