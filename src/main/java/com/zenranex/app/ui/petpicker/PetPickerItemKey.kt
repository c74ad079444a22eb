package com.zenranex.app.ui.petpicker

/** Maps a grid index to the key of the item at that index. */
internal class PetPickerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Keys must be unique across items; a lazy grid rejects duplicate keys.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
