package com.zenranex.app.ui.petpicker

/** Maps a grid index to the content type of the item at that index. */
internal class PetPickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be valid for this same items list; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
