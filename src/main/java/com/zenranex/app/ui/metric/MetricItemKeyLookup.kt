package com.zenranex.app.ui.metric

/**
 * Maps a list index to the key of the item at that index.
 */
internal class MetricItemKeyLookup(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * Index must be within items; the key must not be null.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
