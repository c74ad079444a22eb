package com.zenranex.app.ui.dashboard

/**
 * Content type is resolved per item, so index must lie within items.
 */
class DashboardItemContentType4<T>(private val contentType: (T) -> Any?,
              private val items: List<T>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
