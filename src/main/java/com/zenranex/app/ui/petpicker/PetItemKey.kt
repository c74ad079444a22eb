/*
 * Turns a per-pet key function into one taking a list index, so keys follow each pet.
 */
package com.zenranex.app.ui.petpicker

import com.zenranex.app.data.entity.Pet

internal class PetItemKey(
    private val key: (Pet) -> Any,
    private val items: List<Pet>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
