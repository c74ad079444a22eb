package com.zenranex.app.ui.metric

import androidx.compose.material3.SnackbarHostState
import com.zenranex.app.data.entity.HealthRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Deletes the record, then shows the follow-up snackbar; usable anywhere a () -> Unit is expected.
 */
private class DeleteRecordAction(
    private val viewModel: MetricViewModel,
    private val record: HealthRecord,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        viewModel.delete(record)
        // The snackbar runs in its own coroutine, so invoke returns without waiting for it.
        scope.launch(block = DeleteRecordSnackbar(snackbarHostState, viewModel, record))
    }
}
