/*
 * Renders the PDF export screen from `ExportViewModel`'s state and sends every input back to the
 * model. Those inputs are the date fields, period presets, section checkboxes, select all, the
 * mono switch and generation. The view model is keyed by `petId`, so each pet gets its own
 * instance within the owner. The section area shows a spinner while scanning, a message when there
 * is nothing to export, or otherwise a checklist. A non-null `resultUri` adds a card for the
 * finished file.
 */
package com.zenranex.app.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenranex.app.ui.common.AppFilterChip
import com.zenranex.app.ui.common.DateField

/**
 * Выгрузка в PDF: период (даты или быстрые пресеты), разделы с галочками, ч/б печать,
 * кнопка «Сформировать PDF» и карточка готового файла (поделиться / открыть).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportScreen(
    petId: Long,
    onBack: () -> Unit,
    model: ExportViewModel = viewModel(key = "export_$petId", factory = ExportViewModel.factory(petId)),
) {
    // The State object itself is kept, not just its value, so it can be passed to the helper
    // content builders below. `current` is the snapshot this composition reads.
    val state = model.state.collectAsState()
    val context = LocalContext.current
    val current = state.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Выписка в PDF") },
                navigationIcon = { BackButtonContent(onBack)() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Период", style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                DateField("С", current.from, SetFromReference(model), Modifier.weight(1f))
                DateField("По", current.to, SetToReference(model), Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each preset pair is destructured into a month count and a label. The chips are
                // never shown as selected, and the equal weights split the row into four equal
                // widths.
                PRESETS.forEach { (months, label) ->
                    AppFilterChip(selected = false, onClick = { model.applyPreset(months) }, text = label, modifier = Modifier.weight(1f))
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Разделы", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                if (current.sections.isNotEmpty()) {
                    // The argument is true whenever not every section is selected. For example, 3
                    // of 5 selected gives `selectAll(true)`, and 5 of 5 gives `selectAll(false)`.
                    // The comparison is by count only.
                    TextButton(onClick = { model.selectAll(current.selected.size != current.sections.size) }) {
                        SelectAllLabelContent(state)(this)
                    }
                }
            }
            when {
                // Scanning is checked first, so while a scan runs the spinner replaces both the
                // empty message and the list.
                current.scanning -> CircularProgressIndicator()
                current.sections.isEmpty() -> Text(
                    "За выбранный период выгружать нечего.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> current.sections.forEach { section ->
                    val checked = section.id in current.selected
                    // The whole row is the toggle target with the checkbox role. The Checkbox has
                    // a null `onCheckedChange`, so it does not handle taps itself and the row
                    // stays a single click and accessibility target.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { model.toggle(section, it) }),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(checked = checked, onCheckedChange = null)
                        Text(
                            "${section.title} (${section.count})",
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
            }

            // This uses the same row-as-toggle pattern: `setMono` receives the new boolean and the
            // Switch only displays it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .toggleable(value = current.mono, role = Role.Switch, onValueChange = model::setMono),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Чёрно-белая печать", style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                Switch(checked = current.mono, onCheckedChange = null)
            }

            // The error line appears only while the state carries a non-null message.
            current.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }

            // Whether generation is allowed comes entirely from the state's `canExport`; the
            // screen adds no checks of its own.
            Button(
                onClick = GenerateReference(model),
                enabled = current.canExport,
                modifier = Modifier.fillMaxWidth(),
            ) { GeneratePdfButtonContent(state)(this) }

            // The result card appears only once a file URI exists. `context` is passed to its
            // content along with the URI.
            current.resultUri?.let { uri ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
                ) { PdfReadyContent(state, uri, context)(this) }
            }
            // The trailing spacer leaves room below the last element at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Быстрые периоды: месяцев назад от сегодня и подпись. */
private val PRESETS = listOf(1L to "Месяц", 3L to "3 месяца", 6L to "Полгода", 12L to "Год")
