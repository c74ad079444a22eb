/*
 * Draws a 20 dp horizontal-dots icon for one pet, tinted with the theme's onSurfaceVariant color
 * and labeled for accessibility with the pet's name.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenranex.app.data.entity.Pet

/** Menu icon shown on a pet tile. */
internal class PetTileMenuIcon(
    private val pet: Pet,
) {
    /**
     * Callable only from a composable, since it reads MaterialTheme and emits an Icon.
     */
    @Composable
    operator fun invoke() {
        // The description is rebuilt from pet.name on each recomposition.
        Icon(
            imageVector = Icons.Filled.MoreHoriz,
            contentDescription = "Доступ к питомцу ${pet.name}",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
