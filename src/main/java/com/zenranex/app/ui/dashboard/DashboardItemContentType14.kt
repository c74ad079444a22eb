package com.zenranex.app.ui.dashboard

/**
 * Content type comes from the item, so index must be in range.
 */
class DashboardItemContentType14<T>(private val contentType: (T) -> Any?,
    private val items: List<T>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
