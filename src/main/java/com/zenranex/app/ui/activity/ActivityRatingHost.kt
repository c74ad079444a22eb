/*
 * Shows a one-time dialog that asks for the rating of the activity record whose id is pending in
 * the app prefs. An effect keyed on that id loads the record and its pet's name into remembered
 * state, and the dialog appears only once a record is loaded. Choosing a scale row saves the row's
 * 1-based position into the record's value3 and then clears the pending id. Skipping or dismissing
 * clears it without saving. The summary line shows the minutes and a distance taken from the
 * stored kilometers or, if there are none, from the decoded track.
 */
package com.zenranex.app.ui.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenranex.app.Graph
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.activity.Track
import com.zenranex.app.notify.ActivityNotifications

import kotlinx.coroutines.launch

import ru.zalravik.shared.MetricType

/**
 * App-level host that asks for the rating of the activity record stored in
 * [com.zenranex.app.data.repo.AppPrefs.pendingActivityRatingId]. Picking a value saves it into the record;
 * any way of closing the dialog drops the pending rating.
 */
@Composable
fun ActivityRatingHost() {
    // An id of 0L means no rating is pending, and the effect below then clears the target.
    val pendingId by Graph.prefs.pendingActivityRatingId.collectAsStateWithLifecycle()
    var target by remember { mutableStateOf<HealthRecord?>(null) }
    var petName by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Restarts whenever the pending id changes, so a new id replaces the shown record, and 0L
    // hides the dialog.
    LaunchedEffect(pendingId) {
        val record = if (pendingId != 0L) Graph.repository.getRecord(pendingId) else null
        // If the record or its pet is missing, the name stays null and the title gets no " — name"
        // suffix. The name is set before the record, so the title never names an earlier pet.
        petName = record?.let { Graph.repository.getPet(it.petId)?.name }
        target = record
    }

    // Nothing is drawn until a record has loaded.
    val record = target ?: return
    // The rating scale comes from the activity metric's field definitions (slot 3).
    val field = MetricType.ACTIVITY.fields.firstOrNull { it.slot == 3 } ?: return

    // Setting target to null hides the dialog at once, without waiting for the prefs flow to emit
    // the cleared id.
    fun dismiss() {
        Graph.prefs.dropPendingActivityRating(record.id)
        target = null
    }

    // The confirm slot is empty, so picking a scale row is the only way to save.
    AlertDialog(
        onDismissRequest = ::dismiss,
        dismissButton = { TextButton(onClick = ::dismiss) { Text("Пропустить") } },
        confirmButton = {},
        title = {
            Text(
                (record.note?.let { "$it записана" } ?: "Активность записана") +
                    petName?.let { " — $it" }.orEmpty(),
            )
        },
        text = {
            Column {
                Text(summary(record), style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Text(
                    field.label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                field.scaleLabels.forEachIndexed { i, label ->
                    Text(
                        label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable {
                                scope.launch {
                                    // The rating is the row's 1-based position, so the third label
                                    // (i = 2) stores 3.0. dismiss runs only after saveRecord
                                    // returns, so a failed save leaves the rating pending.
                                    Graph.repository.saveRecord(record.copy(value3 = (i + 1).toDouble()))
                                    dismiss()
                                }
                            }
                            .heightIn(min = 44.dp)
                            .padding(vertical = 10.dp),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        },
    )
}

/** Summary line: duration in minutes and, when known, the distance. */
private fun summary(record: HealthRecord): String = buildString {
    // A missing duration shows as "0 мин", and toInt truncates, so 12.7 shows as 12.
    append("${(record.value1?.toInt() ?: 0)} мин")
    // value2 holds kilometers, so 2.5 becomes 2500.0 meters. The track is decoded only when value2
    // is null, which means a stored 0 hides the distance even when a track exists.
    val meters = (record.value2?.let { it * 1000 })
        ?: Track.distanceMeters(Track.decode(record.textValue))
    // Zero or negative distances are left out of the line.
    if (meters > 0) append(" · ${ActivityNotifications.distanceText(meters)}")
}
