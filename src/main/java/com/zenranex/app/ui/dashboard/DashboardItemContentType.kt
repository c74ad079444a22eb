package com.zenranex.app.ui.dashboard

/**
 * Content type is resolved per item, so index must lie within items.
 * Content type depends on the item; an out-of-range index throws.
 * Content type comes from the item, so index must be in range.
 */
class DashboardItemContentType<T>(private val contentType: (T) -> Any?,
              private val items: List<T>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
