/*
 * Builds the label of the section toggle: it reads "select all" unless the selection already
 * covers every section, and then it reads "clear all".
 */
package com.zenranex.app.ui.export

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SelectAllLabelContent(
    private val state: State<ExportState>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
          text = "Выбрать всё".takeIf {
                val selected = state.value.selected
                val sections = state.value.sections
                // Only the sizes are compared. With 3 of 5 selected the label is select-all; with
                // 5 of 5, takeIf gives null and the elvis picks clear-all.
                selected.size != sections.size
            } ?: "Снять всё",
        )
    }
}
