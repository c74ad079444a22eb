/*
 * Shows a bottom sheet for creating or editing one health record of a given metric. The date,
 * time, text, note and a map of number strings for slots 1..3 are seeded from the existing record,
 * or else from the suggestions, and then edited locally. One input is drawn for each metric field,
 * chosen by its slot and kind. For document-like metrics, files imported during this session are
 * tracked apart from saved attachments marked for removal. Saving rebuilds the record from local
 * state and passes it, with both attachment lists, to onSave, while dismissing deletes the files
 * imported during this session first.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.AttachmentStore
import com.zenranex.app.data.StoredAttachment
import com.zenranex.app.data.entity.Attachment
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.references
import com.zenranex.app.ui.common.DateField
import com.zenranex.app.ui.common.DialogButtons
import com.zenranex.app.ui.common.DropdownField
import com.zenranex.app.ui.common.NumberField
import com.zenranex.app.ui.common.ScaleSelector
import com.zenranex.app.ui.common.SuggestingTextField
import com.zenranex.app.ui.common.TimeField
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import ru.zalravik.shared.FieldKind
import ru.zalravik.shared.MetricFaces
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/**
 * Passing existing switches the sheet to edit mode. suggestions maps a slot number to a value used
 * when existing has none, and onMeasure, when given, adds a card that starts reading values from a
 * document.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddRecordSheet(
    metric: MetricType,
    species: Species?,
    existing: HealthRecord? = null,
    existingAttachments: List<Attachment> = emptyList(),
    textSuggestions: List<String> = emptyList(),
    suggestions: Map<Int, Double> = emptyMap(),
    onMeasure: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    onSave: (HealthRecord, List<StoredAttachment>, List<Attachment>) -> Unit,
) {
    // Skipping the partial state makes the sheet open fully expanded, which suits a tall scrolling
    // form.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // The stored epoch millis are read in the device's default zone, the same zone used to convert
    // back on save. A new record starts at the current moment.
    val start = remember(existing) {
        existing?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it.timestamp), ZoneId.systemDefault()) }
            ?: LocalDateTime.now()
    }
    var date by remember { mutableStateOf(start.toLocalDate()) }
    // Seconds and nanos are cleared, so a saved timestamp always falls on a whole minute.
    var time by remember { mutableStateOf(start.toLocalTime().withSecond(0).withNano(0)) }
    // A new record starts with the first text suggestion, or an empty string when there is none.
    var textValue by remember { mutableStateOf(existing?.textValue ?: textSuggestions.firstOrNull() ?: "") }
    var note by remember { mutableStateOf(existing?.note ?: "") }
    var newFiles by remember { mutableStateOf(listOf<StoredAttachment>()) }
    var removedAttachments by remember { mutableStateOf(listOf<Attachment>()) }
    // Keying on suggestions rebuilds these strings whenever a new suggestion map arrives, such as
    // after onMeasure. Slot 0 holds the text value, so only slots 1..3 are numeric. For example, a
    // SCALE value of 3.0 becomes "3", a 72.0 with zero decimals becomes "72", and otherwise 4.5
    // stays "4.5" while 5.0 becomes "5".
    val numberTexts = remember(existing, suggestions) {
        mutableStateOf(
            metric.fields.filter { it.slot in 1..3 }.associate { f ->
                val v = existing?.valueAt(f.slot) ?: suggestions[f.slot]
                f.slot to when {
                    v == null -> ""
                    // Scale and choice values are option indexes, so a fractional part is
                    // truncated.
                    f.kind == FieldKind.SCALE || f.kind == FieldKind.CHOICE -> v.toInt().toString()
                    f.kind == FieldKind.INT || metric.decimalsFor(f) == 0 -> v.toLong().toString()
                    else -> v.toString().removeSuffix(".0")
                }
            }
        )
    }
    // A slot with no entry reads as blank, which the required check and parsing treat as empty.
    fun value(slot: Int) = numberTexts.value[slot] ?: ""
    // A new map is assigned instead of mutating the old one, so the state change triggers
    // recomposition.
    fun setValue(slot: Int, text: String) { numberTexts.value = numberTexts.value + (slot to text) }

    // A required slot-0 field is checked against the text value, and every other required field
    // against its slot string.
    val missingRequired = metric.fields.filter { it.required }.any {
        if (it.slot == 0) textValue.isBlank() else value(it.slot).isBlank()
    }
    // Saving needs every required field and at least one filled value
    val canSave = !missingRequired &&
        metric.anyFilled(textValue) { value(it).replace(',', '.').toDoubleOrNull() }

    // Closing the sheet without saving removes the files imported into the store on the way.
    val context = LocalContext.current
    // The cancel button uses this same lambda, so both ways of closing delete the unsaved imports.
    // Attachments queued for removal are left untouched, because only onSave acts on them.
    val dismiss = { newFiles.forEach { AttachmentStore.delete(context, it.uri) }; onDismiss() }

    ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
                .navigationBarsPadding()
        ) {
            // A new record is titled with the metric title, and an edited one with a fixed edit
            // heading.
            Text(if (existing == null) metric.title else "Изменить запись", style = MaterialTheme.typography.titleLarge)
            metric.hint?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            // A reference line appears only when a species is known and the references lookup
            // returns text for it.
            species?.let { references.of(metric, it) }?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            // This card appears only when a measure callback is supplied, and tapping it simply
            // invokes that callback.
            if (onMeasure != null) {
                Spacer(Modifier.height(12.dp))
                Card(
                    onClick = onMeasure, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Analytics, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Разобрать анализы со списка документов",
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onSecondaryContainer,
                            )
                            Text(
                                "Выберите документ — показатели подставятся сюда",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.7f),
                            )
                        }
                        Icon(Icons.Filled.ChevronRight, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                    DateField("Дата", date, { date = it }, Modifier, false)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    TimeField("Время", time, { time = it })
                }
            }
            Spacer(Modifier.height(12.dp))
            // The branches are tried in order, so slot 0 always gets a text input whatever its
            // kind. Only the remaining fields are split by kind.
            for (f in metric.fields) {
                when {
                    // A TEXT field with suggestions available gets a field that offers those
                    // suggestions. Without them, it falls through to the plain field below.
                    f.slot == 0 && f.kind == FieldKind.TEXT && textSuggestions.isNotEmpty() -> {
                        SuggestingTextField(
                            label = "${f.label}${if (f.required) "" else " (необязательно)"}",
                            value = textValue,
                            suggestions = textSuggestions,
                            onValueChange = { textValue = it },
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // A LONG_TEXT field starts at three lines. Unlike the other inputs, this label
                    // gets no optional suffix.
                    f.slot == 0 -> {
                        OutlinedTextField(
                            value = textValue,
                            onValueChange = { textValue = it },
                            label = { Text(f.label) },
                            minLines = if (f.kind == FieldKind.LONG_TEXT) 3 else 1,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    f.kind == FieldKind.CHOICE -> {
                        // Index 0 stands for "nothing chosen" and maps to label index it - 1. With
                        // three labels the options are 0, 1, 2 and 3. Choosing 0 stores an empty
                        // string, so a required choice then counts as missing.
                        val choices = (0..f.scaleLabels.indices.count()).toList()
                        DropdownField(
                            label = "${f.label}${if (f.required) "" else " (необязательно)"}",
                            options = choices,
                            selected = value(f.slot).toIntOrNull() ?: 0,
                            labelOf = { if (it == 0) "— не выбрано —" else f.scaleLabels.getOrNull(it - 1).orEmpty() },
                            onSelect = { setValue(f.slot, if (it == 0) "" else it.toString()) },
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    // A blank slot passes null, so no scale option is highlighted. Faces appear
                    // only when the metric defines any.
                    f.kind == FieldKind.SCALE -> {
                        ScaleSelector(
                            label = f.label,
                            labels = f.scaleLabels,
                            selected = value(f.slot).toIntOrNull(),
                            onSelect = { setValue(f.slot, it.toString()) },
                            faces = MetricFaces.forMetric(metric).orEmpty(),
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                    else -> {
                        // Every other field is numeric, and INT fields accept only integers. The
                        // text is stored raw and parsed only when saving.
                        NumberField(
                            label = "${f.label}${if (f.required) "" else " (необязательно)"}",
                            value = value(f.slot),
                            onValueChange = { setValue(f.slot, it) },
                            unit = f.unit,
                            integerOnly = f.kind == FieldKind.INT,
                        )
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
            // Attachments are edited only for these two metrics.
            if (metric == MetricType.DOCUMENT || metric == MetricType.VET_VISIT) {
                val ctx = LocalContext.current
                // Saved attachments not queued for removal come first, then files imported during
                // this session.
                val items = (existingAttachments.filter { it !in removedAttachments }.map { AttachmentItem.Saved(it) }) +
                    newFiles.map { AttachmentItem.Pending(it) }
                AttachmentsSection(
                    items = items,
                    scope = scope,
                    onImported = { newFiles = newFiles + it },
                    onDelete = { item ->
                        when (item) {
                            is AttachmentItem.Saved -> removedAttachments = removedAttachments + item.attachment
                            is AttachmentItem.Pending -> {
                                // A pending file is already in the store, so it is deleted at
                                // once. A saved one is only queued in removedAttachments and passed to
                                // onSave.
                                AttachmentStore.delete(ctx, item.stored.uri)
                                newFiles = newFiles - item.stored
                            }
                        }
                    },
                )
                Spacer(Modifier.height(12.dp))
            }
            // Metrics with their own note field hide this input, so note keeps its initial value,
            // taken from the existing record.
            if (!metric.hasOwnNote) {
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text("Заметка") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(20.dp))
            // Saving converts the chosen date and time back to millis in the default zone. It
            // copies the existing record, keeping its other fields, or builds one with petId 0.
            // Blank text and note are trimmed to null. Each numeric slot is parsed with a comma
            // accepted as the decimal point, so "4,5" becomes 4.5, and an empty or unparsable
            // string writes null into that slot.
            DialogButtons(
                primaryEnabled = canSave,
                onPrimary = {
                    val millis = LocalDateTime.of(date, time)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    var record = (existing ?: HealthRecord(petId = 0, metric = metric, timestamp = millis)).copy(
                        timestamp = millis,
                        textValue = textValue.trim().ifBlank { null },
                        note = note.trim().ifBlank { null },
                    )
                    metric.fields.filter { it.slot in 1..3 }.forEach { f ->
                        record = record.withValueAt(f.slot, value(f.slot).replace(',', '.').toDoubleOrNull())
                    }
                    onSave(record, newFiles, removedAttachments)
                },
                onCancel = dismiss,
            )
            // This bottom gap keeps the buttons clear of the sheet's lower edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}
