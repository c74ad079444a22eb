/*
 * Builds the dashboard as a two-column lazy grid from state holders that are read during
 * composition, so any change to them recomposes it. Rows appear in a fixed order: next dose,
 * pending-deletion banner, alarm warning, reminders, metric tiles, day feed, then the drawer
 * button. Alarms and reminders are hidden when their Alerts.storageKey for this pet is in the
 * dismissed set. Dismissing through AlertDismissals hides an item once that set updates. Every row
 * spans both columns except the metric tiles.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.alerts.AlertDismissals
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.domain.Alerts
import com.zenranex.app.ui.common.AlarmWarning
import com.zenranex.app.ui.common.AlarmWarningBanner
import kotlinx.coroutines.CoroutineScope
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Reminder

/** Контент дашборда в сетке: напоминания, виджеты, лента. */
@Suppress("LongParameterList")
private class DashboardGridContent(
    private val nextDoseState: State<NextDose?>,
    private val onOpenDoses: () -> Unit,
    private val petState: State<Pet?>,
    private val viewModel: DashboardViewModel,
    private val alarmWarning: AlarmWarning,
    private val alarmId: String?,
    private val dismissedState: State<Set<String>>,
    private val petId: Long,
    private val dismissals: AlertDismissals,
    private val reminders: List<Reminder>,
    private val onOpenTreatments: () -> Unit,
    private val widgetsState: State<List<WidgetData>>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val onOpenMetric: (MetricType) -> Unit,
    private val feedState: State<DayFeed>,
    private val showRequirements: MutableState<Boolean>,
) {
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    @Composable
    operator fun invoke(pad: PaddingValues) {
        val nextDose = nextDoseState.value
        val petNow = petState.value
        // Null when there is no alarm id, when the warning is not visible, or when its key is
        // already dismissed.
        val shownAlarmId = alarmId?.takeIf { alarmWarning.visible && !dismissedState.value.contains(Alerts.storageKey(petId, it)) }
        // Uses the same key scheme as the alarm, with Alerts.idOf supplying each reminder's id.
        val shownReminders = reminders.filterNot { dismissedState.value.contains(Alerts.storageKey(petId, Alerts.idOf(it))) }
        val widgets = widgetsState.value
        val dayFeed = feedState.value

        // Records the dismissal first and then opens the requirements screen, so the alarm is
        // already filtered out when the user comes back.
        val openReq = onOpenRequirements@{dismissed: String ->
            dismissals.dismiss(petId, dismissed)
            showRequirements.value = true
            // The explicit Unit makes the lambda's type (String) -> Unit, whatever the last
            // assignment evaluates to.
            Unit
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (nextDose != null) item(span = { GridItemSpan(2) }) { NextDoseRow(nextDose, onOpenDoses) }
            petNow?.deleteRequestedAt
                ?.let { item(span = { GridItemSpan(2) }) { LeavingBannerItem(it, viewModel)(this) } }
            // level is read only inside this branch, so the banner appears only for a visible,
            // undismissed alarm.
            if (alarmWarning.visible && shownAlarmId != null) item(span = { GridItemSpan(2) }) {
                AlarmWarningBanner(
                    level = alarmWarning.level!!,
                    missing = alarmWarning.missing,
                    onFix = {
                        openReq(shownAlarmId)
                    },
                )
            }
            // Each reminder key joins kind.name with treatmentType, and lazy grid keys must be
            // unique among all items.
            if (shownReminders.isNotEmpty()) {
                items(
                    items = shownReminders,
                    key = { it.kind.name + it.treatmentType },
                    span = { GridItemSpan(2) },
                ) { reminder ->
                    ReminderCard(
                        reminder,
                        onClick = onOpenTreatments,
                        onDismiss = DismissReminderAction(dismissals, petId, reminder),
                    )
                }
            }
            // The header is added only when there are tiles to introduce.
            if (widgets.isNotEmpty()) {
                item(span = { GridItemSpan(2) }) { SectionHeaderItem(drawerState, scope)(this) }
            }
            // These items have no span, so each tile fills one of the two fixed columns. For
            // example, three widgets give two rows, and the second row holds a single tile.
            items(
                items = widgets,
                key = { it.metric.key },
            ) { widget -> MetricTile(widget, OpenMetricAction({ onOpenMetric(it.metric) }, widget)) }
            // The feed header and its entries appear together and only when there is at least one
            // entry.
            if (dayFeed.entries.isNotEmpty()) {
                item(span = { GridItemSpan(2) }) { SectionHeader(dayFeed.title, dayFeed.date) }
                items(
                    items = dayFeed.entries,
                    key = { it.id },
                    span = { GridItemSpan(2) },
                ) {
                    FeedRow(it, OpenFeedEntryAction(it, onOpenMetric, onOpenTreatments))
                }
            }
            // This sits outside the entries check, so the "more" label is shown whenever it is
            // non-null, even with no entries.
            dayFeed.more?.let { item(span = { GridItemSpan(2) }) {
                Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            } }
            // Always added, so the grid is never empty and the drawer can be opened from its end.
            item(span = { GridItemSpan(2) }) { DrawerOpenButton(drawerState, scope)(this) }
        }
    }
}
