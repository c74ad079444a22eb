/*
 * Builds the pet dashboard in Compose. DashboardScreen reads the pet, widgets, reminders, feed and
 * next dose from DashboardViewModel, and reads feedback and alert-dismissal state from Graph. It
 * lays them out as a drawer, a top bar and a lazy column of banners, reminder cards, metric tiles
 * and feed rows. Alerts the user hides are stored per pet and reappear only in the alerts panel;
 * stale dismissals are pruned once reminders load and once the alarm check completes. MetricTile
 * picks one of three mini-charts from the data a widget carries, and WeekBricks draws stacked
 * weekly bars on a Canvas.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import com.zenranex.app.Graph
import com.zenranex.app.domain.Alerts
import com.zenranex.app.domain.chart.BucketSpan
import com.zenranex.app.domain.chart.StripCell
import com.zenranex.app.ui.activity.ActivityRatingHost
import com.zenranex.app.ui.common.AlarmWarningBanner
import com.zenranex.app.ui.common.DeleteCountdown
import com.zenranex.app.ui.common.ScaleDots
import com.zenranex.app.ui.common.Sparkline
import com.zenranex.app.ui.common.accent
import com.zenranex.app.ui.common.drawTileAxes
import com.zenranex.app.ui.common.emptyCellColor
import com.zenranex.app.ui.common.fieldColors
import com.zenranex.app.ui.common.icon
import com.zenranex.app.ui.common.rememberAlarmWarning
import com.zenranex.app.ui.common.tileAxisColors
import com.zenranex.app.ui.common.TreatmentsIcon
import com.zenranex.app.ui.common.unspecifiedColor
import com.zenranex.app.ui.meds.AlarmRequirementsDialog
import com.zenranex.app.ui.theme.LocalDarkTheme
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Reminder
import ru.zalravik.shared.Severity
import ru.zalravik.shared.chart.Axis
import ru.zalravik.shared.chart.Segments

// Общая высота мини-графика в плитках дашборда.
private val TILE_CHART_HEIGHT = 100.dp

/**
 * Dashboard for one pet. The default view model is keyed by petId, so switching pets gives a
 * separate DashboardViewModel instance instead of reusing the previous pet's state. Drawer actions
 * close the drawer before navigating, while top-bar and list actions call their callbacks
 * directly.
 */
@Composable
fun DashboardScreen(
    petId: Long,
    onOpenMetric: (MetricType) -> Unit,
    onOpenTreatments: () -> Unit,
    onOpenMedications: () -> Unit,
    onOpenExport: () -> Unit,
    onEditPet: () -> Unit,
    onSwitchPet: () -> Unit,
    onOpenDoses: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    viewModel: DashboardViewModel = viewModel(key = "dashboard_$petId", factory = DashboardViewModel.factory(petId)),
) {
    // The pet may be null, for example before it loads; the list below reads it only through safe
    // calls, and the top bar and drawer receive it as is.
    val pet by viewModel.pet.collectAsStateWithLifecycle()
    // Колокольчик: есть ли непрочитанные ответы поддержки.
    val unreadFeedback by Graph.feedback.unread.collectAsStateWithLifecycle()
    // The lifecycle is read here, during composition, because a composition local cannot be read
    // inside the LaunchedEffect coroutine.
    val feedbackLifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on Unit, so the effect starts once per entry into composition. repeatOnLifecycle
    // starts the block each time the screen reaches RESUMED and cancels it when the screen drops
    // below, so the refresh reruns on every return to the foreground.
    LaunchedEffect(Unit) {
        // Пока экран на переднем плане, подтягиваем свежие ответы поддержки.
        feedbackLifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            refreshFeedbackUnread()
        }
    }
    val widgets by viewModel.widgets.collectAsStateWithLifecycle()
    val pinned by viewModel.activeMetrics.collectAsStateWithLifecycle()
    // null — напоминания ещё не загружены.
    val loadedReminders by viewModel.reminders.collectAsStateWithLifecycle()
    // Until reminders load, the UI treats them as an empty list. The pruning effect below still
    // checks loadedReminders itself so that it can tell "not loaded" apart from "none".
    val reminders = loadedReminders ?: emptyList()
    val subtitle by viewModel.petSubtitle.collectAsStateWithLifecycle()
    val feed by viewModel.feed.collectAsStateWithLifecycle()
    // Время ближайшего запланированного приёма.
    val nextDose by viewModel.nextDose.collectAsStateWithLifecycle()
    // The warning state supplies level, missing and checked, which drive the banner, the
    // requirements dialog and alarm-dismissal pruning.
    val warning = rememberAlarmWarning()
    var showRequirements by remember { mutableStateOf(false) }
    // Центр уведомлений: лист со скрытыми алёртами.
    var showAlerts by remember { mutableStateOf(false) }
    // Скрытые крестиком алёрты хранятся в БД и переживают перезапуск приложения.
    val alertDismissals = Graph.alertDismissals
    // Holds storage keys of dismissed alerts, not raw alert ids, so lookups must go through
    // Alerts.storageKey.
    val dismissed by alertDismissals.dismissed.collectAsState()

    // Builds the lookup key from both the pet id and the alert id, so a dismissal is checked
    // against this pet's entries.
    fun isHidden(id: String): Boolean = dismissed.contains(Alerts.storageKey(petId, id))

    // Null when the warning has no level; in that case no alarm banner is shown and no alarm alert
    // can be hidden.
    val warningAlarmId = warning.level?.let { Alerts.alarmId(it.name) }
    val liveAlertIds = buildSet {
        warningAlarmId?.let { add(it) }
        reminders.forEach { add(Alerts.idOf(it)) }
    }
    // Чистим мёртвые крестики: сработавшее напоминание не должно оставлять запись в базе.
    // Пока напоминания не загружены, ничего не трогаем.
    LaunchedEffect(loadedReminders, petId) {
        // Reruns whenever the reminder list or the pet changes. Returning on null keeps a
        // not-yet-loaded list from being passed as an empty set, which would clear every reminder
        // dismissal for the pet.
        val loaded = loadedReminders ?: return@LaunchedEffect
        alertDismissals.retainOnly(petId, "reminder:", loaded.mapTo(HashSet()) { Alerts.idOf(it) })
    }
    // То же для алёрта о будильнике — только после проверки его состояния.
    LaunchedEffect(warning.checked, warningAlarmId, petId) {
        // setOfNotNull turns a null alarm id into an empty set. Without this guard, running before
        // the check would pass an empty set for the "alarm:" prefix.
        if (!warning.checked) return@LaunchedEffect
        alertDismissals.retainOnly(petId, "alarm:", setOfNotNull(warningAlarmId))
    }
    // Скрытые уведомления остаются доступны в центре уведомлений.
    val activeAlarm = if (warningAlarmId != null && isHidden(warningAlarmId)) {
        // Built only when an alarm alert exists and the user has hidden it. Its title and text are
        // fixed here, whereas hidden reminders reuse their own title and message.
        DismissedAlert(
            warningAlarmId,
            "Напоминания о лекарствах не работают",
            "Приложение не сможет вовремя напомнить о препаратах.",
        )
    } else null
    // Keeps the reminders' original order; it is exactly the complement of the visible list built
    // in the LazyColumn.
    val hiddenReminders = reminders
        .filter { isHidden(Alerts.idOf(it)) }
        .map { DismissedAlert(Alerts.idOf(it), it.title, it.message) }
    // The alarm entry, if any, comes first. The size of this list is both the top-bar badge count
    // and the test used to auto-close the panel.
    val hiddenAlerts = listOfNotNull(activeAlarm) + hiddenReminders

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // drawerState.close suspends until the drawer has closed, so the action (usually navigation)
    // runs only after the close finishes.
    fun closeDrawerThen(action: () -> Unit) {
        scope.launch {
            drawerState.close()
            action()
        }
    }

    // Запоминаем питомца как последнего открытого.
    LaunchedEffect(petId) {
        // Runs once per petId, not on every recomposition.
        viewModel.rememberAsLastPet()
    }

    // The dialog's two callbacks both only hide it; the dialog itself decides what each button
    // does beyond that.
    if (showRequirements) {
        AlarmRequirementsDialog(
            warning.missing,
            { showRequirements = false },
            { showRequirements = false },
        )
    }
    ActivityRatingHost()
    if (showAlerts) {
        // hiddenAlerts is the list captured in this composition. Example: with two hidden alerts,
        // restoring one sees size 2 and the panel stays open; restoring the last one sees size 1
        // and the panel closes.
        AlertsPanel(
            hiddenAlerts,
            { id ->
                alertDismissals.restore(petId, id)
                // Восстановили последний скрытый алёрт — закрываем лист.
                if (hiddenAlerts.size == 1) showAlerts = false
            },
            { showAlerts = false },
        )
    }

    // Every navigation callback goes through closeDrawerThen. toggleWidget is passed directly, so
    // the drawer stays open while the user toggles widgets.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            DashboardDrawer(
                pet,
                pinned,
                { type -> closeDrawerThen { onOpenMetric(type) } },
                viewModel::toggleWidget,
                { closeDrawerThen(onOpenTreatments) },
                { closeDrawerThen(onOpenMedications) },
                { closeDrawerThen(onOpenExport) },
                { closeDrawerThen(onEditPet) },
                { closeDrawerThen(onOpenFeedback) },
                unreadFeedback > 0,
                { closeDrawerThen(onSwitchPet) },
            )
        },
    ) {
        // The top bar's switch-pet action calls onSwitchPet directly, without the drawer. The menu
        // button opens the drawer in a coroutine, because open suspends.
        Scaffold(
            topBar = {
                DashboardTopBar(
                    pet = pet,
                    subtitle = subtitle,
                    onSwitchPet = onSwitchPet,
                    onOpenMenu = { scope.launch { drawerState.open() } },
                    showFeedbackDot = unreadFeedback > 0,
                    hiddenAlertCount = hiddenAlerts.size,
                    onOpenAlerts = { showAlerts = true },
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The leaving banner appears only while the pet has a pending delete request;
                // cancelling is delegated to the view model.
                pet?.deleteRequestedAt?.let { requestedAt ->
                    item { LeavingBanner(requestedAt, viewModel::cancelDelete) }
                }
                nextDose?.let { dose ->
                    item { NextDoseRow(dose, onClick = onOpenDoses) }
                }
                // warningAlarmId is non-null only when warning.level is, which is what the !!
                // below relies on. A dismissed alarm moves to the alerts panel instead of this
                // banner.
                if (warningAlarmId != null && !isHidden(warningAlarmId)) {
                    item {
                        AlarmWarningBanner(
                            level = warning.level!!,
                            missing = warning.missing,
                            onFix = { showRequirements = true },
                            onDismiss = { alertDismissals.dismiss(petId, warningAlarmId) },
                        )
                    }
                }
                // Visible reminders are those not in dismissed. Each card's close button records a
                // dismissal for this pet, which moves the card into hiddenAlerts.
                items(reminders.filterNot { isHidden(Alerts.idOf(it)) }) { reminder ->
                    ReminderCard(
                        reminder,
                        onClick = onOpenTreatments,
                        onDismiss = DismissReminderAction(alertDismissals, petId, reminder),
                    )
                }
                item {
                    // "Изменить" opens the same drawer, where widgets are toggled on and off.
                    SectionHeader("Показатели", "Изменить") { scope.launch { drawerState.open() } }
                }
                items(widgets) { widget ->
                    MetricTile(widget) { onOpenMetric(widget.metric) }
                }
                item { SectionHeader("Лента") }
                // A null feed (not loaded yet) renders no rows under the header.
                items(feed?.entries.orEmpty()) { entry ->
                    FeedRow(entry, OpenFeedEntryAction(entry, onOpenMetric, onOpenTreatments))
                }
            }
        }
    }
}

/**
 * Плитка виджета на дашборде: заголовок-значение, подпись и под ними мини-график.
 */
@Composable
fun MetricTile(
    data: WidgetData,
    onClick: () -> Unit,
) {
    // The metric's accent colour tints both the icon and the mini-chart.
    val accent = data.metric.accent()
    // The card enforces only a minimum height, so long headlines or captions can make it taller.
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        // Нижний предел высоты плитки.
        modifier = Modifier
            .heightIn(min = 228.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize().padding(14.dp)) {
            // Иконка в начале надписи метрики.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = data.metric.icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = accent,
                )
                Spacer(Modifier.size(9.dp))
                Text(
                    data.metric.short,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Крупный заголовок-значение + единица измерения мелким суффиксом.
            // weight(1f,false) — значение ужимается, а не выпихивает суффикс за край.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    data.headline,
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // A blank unit shows no suffix at all, not even the leading space.
                if (data.unit.isNotBlank()) {
                    Text(
                        " ${data.unit}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
            }
            Text(
                data.caption,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))

            // Мини-график: недельные столбики, шкала-точки или спарклайн.
            when {
                // The first matching branch wins: weekly data first, then a face scale, then a
                // sparkline. For faces, each day becomes a one-day StripCell whose value is the
                // first point on that date, rounded, or null if there is none; for example 3.6
                // becomes 4. The number of faces gives the scale size.
                data.week.isNotEmpty() -> WeekBricks(data.metric, data.week, Modifier.fillMaxWidth().height(TILE_CHART_HEIGHT))
                data.faces.isNotEmpty() -> ScaleDots(
                    data.days.map { date -> StripCell(BucketSpan(date, date), data.points.firstOrNull { it.date == date }?.value?.let { it.roundToInt() }, 0) },
                    data.faces, data.faces.size, accent, TILE_CHART_HEIGHT,
                    compact = true,
                )
                else -> Sparkline(data.points, accent, data.days, data.metric.decimalsFor(data.metric.primaryField), Modifier.fillMaxWidth().height(TILE_CHART_HEIGHT))
            }
        }
    }
}

/**
 * Недельные столбики плитки: кирпичи по уровням и метки над ними, с общими осями.
 */
@Composable
private fun WeekBricks(type: MetricType, days: List<TileDay>, modifier: Modifier = Modifier) {
    // Те же цвета категории поля, что в строке статуса и в полосе графика.
    val category = Segments.planFor(type)?.category ?: 1
    // With no segment plan, category 1 is used; index n-1 of these colours belongs to level n.
    val fieldColors = fieldColors(type, category)
    val other = unspecifiedColor()
    val background = MaterialTheme.colorScheme.surface
    val empty = emptyCellColor()
    // Шкала строится по самому высокому дню недели.
    val weekTop = Axis.plan(days.maxOfOrNull { it.total } ?: 0.0, Segments.countsEpisodes(type))
    // The axis top comes from the highest daily total, or 0.0 when there are no days. Label
    // decimals are derived from that top, the metric's own decimals and the division count.
    val unitDecimals = Axis.labelDecimals(weekTop.top, type.decimalsFor(type.primaryField), weekTop.divisions)
    val measurer = rememberTextMeasurer()
    val colors = tileAxisColors()
    // Only days with at least one brick or mark get a date label; every day still gets a slot on
    // the axis.
    val labels = days.filter { it.bricks.isNotEmpty() || it.marks.isNotEmpty() }.map { it.date }

    Canvas(modifier = modifier) {
        val stroke = 1.dp.toPx()
        // The mark radius is the per-day slot width divided by 4.6, clamped to 2–9 dp. Example:
        // 300 px across 7 days gives about 42.9 px per slot and a radius of about 9.3 px, which at
        // 2.625 px per dp falls inside the 5.25–23.6 px range.
        val markRadius = (size.width / days.size / 4.6f).coerceIn(2.dp.toPx(), 9.dp.toPx())
        val maxTop = weekTop.top
        // Зона данных уступает место меткам над столбиками.
        val markGap = if (days.any { it.marks.isNotEmpty() }) markRadius * 2f + 3f else 2.dp.toPx()
        // drawTileAxes draws the axes and returns the data area. markGap reserves headroom above
        // the bars: one mark diameter plus 3 px when any day has marks, otherwise 2 dp.
        val plot = drawTileAxes(
            measurer,
            days.map { it.date },
            labels,
            maxTop,
            unitDecimals,
            colors,
            markGap,
            divisions = weekTop.divisions,
        )
        // Each day gets an equal slot, and the bar fills 62% of it, centred. Example: a 40 px slot
        // gives a 24.8 px bar inset by 7.6 px on each side.
        val slot = plot.width / days.size
        val width = slot * 0.62f
        val top = plot.top
        val bottom = plot.bottom
        days.forEachIndexed { index, day ->
            val left = plot.left + index * slot + (slot - width) / 2
            // y starts at the baseline and moves up by each brick's height, so bricks stack in
            // list order and y ends at the top of the stack.
            var y = bottom
            day.bricks.forEach { brick ->
                // Высота кирпича — его доля от верха шкалы; под ним тонкий разделитель цвета фона.
                val h = (brick.height / maxTop * (bottom - top)).toFloat()
                // Levels are 1-based; a level with no matching field colour falls back to the
                // unspecified colour.
                val color = fieldColors.getOrElse(brick.level - 1) { other }
                drawRect(color, Offset(left, y - h), Size(width, h))
                // The separator overlaps the bottom stroke of each brick, so the brick keeps its
                // computed height.
                drawRect(background, Offset(left, y - stroke), Size(width, stroke))
                y -= h
            }
            // Метки стоят столбиком над верхом кирпичей.
            day.marks.forEachIndexed { i, mark ->
                val markColor = fieldColors.getOrElse(mark - 1) { other }
                val cx = left + width / 2f
                // The first mark's centre sits markRadius + 3 px above the stack top, and each
                // further mark is one diameter + 2 px higher. Example: with radius 9, marks are
                // centred 12 px and 32 px above the stack.
                val cy = y - markRadius - 3f - i * (markRadius * 2f + 2f)
                drawCircle(markColor, markRadius, Offset(cx, cy))
            }
            // День без записей отмечается тонкой полоской у основания.
            if (day.bricks.isEmpty() && day.marks.isEmpty()) {
                // The strip is two strokes high and drawn at the baseline with the same bar width.
                drawRect(empty, Offset(left, bottom - 2 * stroke), Size(width, 2 * stroke))
            }
        }
    }
}

/**
 * A reminder card whose colours, icon tint and border all follow reminder.severity. The close
 * button appears only when onDismiss is given.
 */
@Composable
fun ReminderCard(
    reminder: Reminder,
    onClick: () -> Unit,
    onDismiss: (() -> Unit)? = null,
) {
    val darkTheme = LocalDarkTheme.current
    // warn is one fixed colour per theme, used both as the WARN text colour and, with reduced
    // alpha, as the WARN background and border.
    val warn = Color(if (darkTheme) 0xFFF0A24EL else 0xFFB4560EL)
    val container = when (reminder.severity) {
        Severity.OVERDUE -> MaterialTheme.colorScheme.errorContainer
        Severity.WARN -> warn.copy(alpha = 0.18f)
        Severity.INFO -> MaterialTheme.colorScheme.surface
    }
    val onContainer = when (reminder.severity) {
        Severity.OVERDUE -> MaterialTheme.colorScheme.onErrorContainer
        Severity.WARN -> warn
        Severity.INFO -> MaterialTheme.colorScheme.onSurface
    }
    // Only OVERDUE uses its container text colour for the icon; WARN and INFO both tint the icon
    // with the warn colour.
    val iconTint = if (reminder.severity == Severity.OVERDUE) onContainer else warn
    val border = when (reminder.severity) {
        // OVERDUE cards rely on the error container fill and have no border.
        Severity.OVERDUE -> null
        Severity.WARN ->
            BorderStroke(1.dp, warn.copy(alpha = 0.55f))
        Severity.INFO ->
            BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    }
    Card(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = container),
        border = border,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.Top) {
            Icon(
                imageVector = TreatmentsIcon,
                contentDescription = null,
                tint = iconTint,
            )
            Spacer(Modifier.size(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    reminder.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = onContainer,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    reminder.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (reminder.severity == Severity.OVERDUE) onContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The close icon takes the same colour as the title, so it matches every severity.
            if (onDismiss != null) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
                    ReminderCloseIcon(onContainer)
                }
            }
        }
    }
}

/**
 * Section title row. The action label shows only when non-blank, and it is coloured as primary and
 * made clickable only when onAction is given; otherwise it is plain text.
 */
@Composable
fun SectionHeader(title: String, actionLabel: String = "", onAction: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Titles are always shown in upper case, whatever case the caller passes.
        Text(
            title.uppercase(),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        if (actionLabel.isNotBlank()) {
            Text(
                actionLabel,
                style = MaterialTheme.typography.labelMedium,
                color = if (onAction != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = if (onAction != null) Modifier.clickable { onAction() } else Modifier,
            )
        }
    }
}

// Лента активности

@Composable
fun FeedRow(entry: FeedEntry, onClick: () -> Unit) {
    Column {
        // clickable comes before heightIn and padding, so the touch area covers the full padded
        // row, at least 56 dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onClick() }
                .heightIn(min = 56.dp)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Иконка · название и сводка (не больше двух строк) · автор · время.
            val icon = entry.metric?.icon ?: TreatmentsIcon
            // Entries without a metric fall back to the treatments icon and the primary colour.
            val tint = entry.metric?.let { it.accent() } ?: MaterialTheme.colorScheme.primary
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
            Spacer(Modifier.size(13.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(
                    entry.summary,
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.size(12.dp))
            // Кружок с первой буквой автора записи.
            entry.author?.let { author ->
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) gives an empty string for an empty author, so the circle is drawn
                    // without a letter instead of failing.
                    Text(
                        author.take(1).uppercase(),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
                // This spacer exists only together with the author circle, so rows without an
                // author keep the time next to the text.
                Spacer(Modifier.size(8.dp))
            }
            Text(
                entry.time,
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Баннер с обратным отсчётом до удаления и кнопкой отмены. */
@Composable
fun LeavingBanner(requestedAt: Long, onCancel: () -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // DeleteCountdown.text turns the request time into the countdown heading; the banner
            // shows whatever text it returns.
            DeleteCountdown.text(requestedAt)
                .let {
                    Text(it, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onErrorContainer)
                }
            Spacer(Modifier.size(6.dp))
            Text(
                "Пока идёт отсчёт, вносить данные нельзя. Записи на месте и вернутся, если отменить.",
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onErrorContainer,
            )
            Spacer(Modifier.size(12.dp))
            // Cancelling only calls onCancel; hiding the banner depends on deleteRequestedAt
            // becoming null upstream.
            Button(onClick = onCancel) { Text("Отменить") }
        }
    }
}
