/*
 * Renders a labelled row of chips for a rating scale, one chip per label, wrapping onto new lines
 * when needed. The scale is 1-based: chip i reports and matches i + 1. The caller owns selected,
 * which is passed back in.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Выбор значения шкалы: по чипу на подпись. Значения 1-based: первая подпись — 1.
 * [faces], если заданы, ставятся перед подписью по тому же индексу.
 */
@Composable
fun ScaleSelector(
    label: String,
    labels: List<String>,
    selected: Int?,
    onSelect: (Int) -> Unit,
    faces: List<String> = emptyList(),
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // For example, the third label is value 3. A null selected, or a value outside
            // 1..labels.size, leaves no chip highlighted.
            labels.forEachIndexed { i, text ->
                val face = faces.getOrNull(i)
                // When faces is shorter than labels, the remaining chips show only their label
                // text.
                AppFilterChip(
                    selected = selected == i + 1,
                    onClick = { onSelect(i + 1) },
                    text = if (face != null) "$face $text" else text,
                )
            }
        }
    }
}
