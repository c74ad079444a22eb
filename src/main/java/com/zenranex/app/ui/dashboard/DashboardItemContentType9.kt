package com.zenranex.app.ui.dashboard

/**
 * Content type depends on the item; an out-of-range index throws.
 */
class DashboardItemContentType9<T>(private val contentType: (T) -> Any?,
              private val items: List<T>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
