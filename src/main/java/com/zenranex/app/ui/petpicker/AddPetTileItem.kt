/*
 * Grid-item wrapper that draws the add-pet tile and passes its click callback straight through.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.AddPetTileItem(onAddPet: () -> Unit) {
    AddPetTile(onAddPet)
}
