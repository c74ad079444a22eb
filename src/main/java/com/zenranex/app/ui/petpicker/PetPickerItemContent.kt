package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.zalravik.protocol.TransferView

/** Grid item content that shows a transfer offer for the item at the given index. */
internal class PetPickerItemContent(
    private val items: List<Any?>,
    private val viewModel: PetPickerViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Every item in this list must be a TransferView; any other type throws ClassCastException
        // here.
        val view = items[index] as TransferView
        // Keyed on both values, so the same action is kept across recompositions until the view
        // model or view changes.
        val onOwnerChange = remember(viewModel, view) { AcceptTransferAction(viewModel, view) }
        TransferOffer(view, onOwnerChange)
    }
}
