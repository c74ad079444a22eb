/*
 * Holds the pet edit form's fields and status flags as one immutable value.
 */
package com.zenranex.app.ui.petedit

import com.zenranex.app.data.entity.Sex
import java.time.LocalDate
import ru.zalravik.shared.Species

data class PetEditState(
    val id: Long = 0,
    val name: String = "",
    val species: Species = Species.DOG,
    val breed: String = "",
    val sex: Sex = Sex.UNKNOWN,
    val birthDate: LocalDate? = null,
    val photoHash: String? = null,
    val note: String = "",
    val loading: Boolean = false,
    val saved: Long? = null,
    val owner: Boolean = true,
    val sharedBy: String? = null,
    val isNew: Boolean = id == 0L,
    val isSaving: Boolean = false,
    val isDeleting: Boolean = false,
) {
    /**
     * Saving needs a non-blank name and owner set to true.
     */
    val canSave: Boolean get() = name.isNotBlank() && owner
}
