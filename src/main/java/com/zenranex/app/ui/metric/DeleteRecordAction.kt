/*
 * Deletes a health record through the view model, then launches a snackbar coroutine in the given
 * scope that offers an undo. The delete runs before the snackbar appears. restore is called only
 * if the user presses the action, and not if the short snackbar times out or is dismissed.
 */
package com.zenranex.app.ui.metric

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.zenranex.app.data.entity.HealthRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteRecordAction(
    private val viewModel: MetricViewModel,
    private val record: HealthRecord,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        viewModel.delete(record)
        // Launching keeps the suspending showSnackbar off the caller, so invoke returns right
        // after the delete.
        scope.launch(block = DeleteRecordSnackbar(snackbarHostState, viewModel, record))
    }
}

/**
 * Snackbar after a delete: "Отменить" restores the record through [MetricViewModel.restore].
 */
internal fun DeleteRecordSnackbar(
    host: SnackbarHostState,
    viewModel: MetricViewModel,
    record: HealthRecord,
): suspend CoroutineScope.() -> Unit = {
    val result = host.showSnackbar(
        message = "Запись удалена",
        actionLabel = "Отменить",
        duration = SnackbarDuration.Short,
    )
    if (result == SnackbarResult.ActionPerformed) viewModel.restore(record)
}
