package com.zenranex.app.ui.metric

/**
 * Maps a list index to the content type of that item.
 */
internal class MetricItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * Index must be within items; a null type is allowed.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
