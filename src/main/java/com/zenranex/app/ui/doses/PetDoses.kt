/*
 * Groups one pet's dose items; allTaken stays false when the list is empty.
 */
package com.zenranex.app.ui.doses

import com.zenranex.app.data.entity.Pet

data class PetDoses(
    val pet: Pet,
    val items: List<DoseItem>,
) {
    val allTaken: Boolean get() = items.isNotEmpty() && items.all { it.taken }
}
