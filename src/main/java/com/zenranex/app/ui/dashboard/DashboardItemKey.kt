package com.zenranex.app.ui.dashboard

/**
 * The key comes from the item itself, so it follows the item when the list reorders.
 * The key is taken from the item, not its position in the list.
 */
class DashboardItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
