/*
 * Key function that yields null for every item, so no item gets a key of its own.
 */
package com.zenranex.app.ui.petpicker

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
