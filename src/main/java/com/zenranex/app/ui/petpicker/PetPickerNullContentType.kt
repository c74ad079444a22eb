package com.zenranex.app.ui.petpicker

/** Default content type for grid items: always null. */
internal object PetPickerNullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
