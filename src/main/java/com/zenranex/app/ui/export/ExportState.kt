/*
 * Holds export screen state: a date range defaulting to the last three months, the selection, and
 * progress, result and error fields.
 */
package com.zenranex.app.ui.export

import android.net.Uri
import com.zenranex.app.export.ExportSection
import java.time.LocalDate

data class ExportState(
    val from: LocalDate = LocalDate.now().minusMonths(3),
    val to: LocalDate = LocalDate.now(),
    val sections: List<ExportSection> = emptyList(),
    val selected: Set<String> = emptySet(),
    val scanning: Boolean = true,
    val generating: Boolean = false,
    val resultUri: Uri? = null,
    val savedToDownloads: Boolean = false,
    val mono: Boolean = false,
    val error: String? = null,
) {
    /**
     * Equal from and to dates still allow export, since only from after to blocks it.
     */
    val canExport: Boolean
        get() = selected.isNotEmpty() && !generating && !from.isAfter(to)
}
