/*
 * Renders one lazy-list row as a TypeCard for the summary at the given index, wiring its three
 * callbacks to shared Compose state and the view model. Adding clears the edited treatment,
 * editing sets it, and both preset the type and open the sheet; deleting calls the view model,
 * then shows a snackbar.
 */
package com.zenranex.app.ui.treatments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenranex.app.data.entity.Treatment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.zalravik.shared.TreatmentType

internal class TreatmentsItemContent(
    private val viewModel: TreatmentsViewModel,
    private val scope: CoroutineScope,
    private val summaries: State<List<TypeSummary>>,
    private val editing: MutableState<Treatment?>,
    private val presetType: MutableState<TreatmentType?>,
    private val sheetOpen: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    operator fun invoke(
        items: LazyItemScope,
        index: Int,
    ) {
        // The index must be within summaries.value, or the list lookup throws
        // IndexOutOfBoundsException.
        val summary = summaries.value[index]
        TypeCard(
            summary,
            {
                // Open the sheet for a new treatment of this type
                editing.value = null
                presetType.value = summary.type
                sheetOpen.value = true
            },
            { treatment ->
                // Open the sheet to edit an existing treatment
                editing.value = treatment
                presetType.value = treatment.type
                sheetOpen.value = true
            },
            { treatment ->
                viewModel.delete(treatment)
                // Launching on scope lets the click handler return without waiting for the
                // snackbar to finish.
                scope.launch {
                    showDeletedSnackbar(snackbarHostState, viewModel, treatment)
                }
            },
        )
    }
}
