/*
 * Content-type function that returns null for any item, so every item shares the same null content
 * type.
 */
package com.zenranex.app.ui.petpicker

internal object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
