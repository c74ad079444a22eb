/*
 * Shows a running activity session with a shared timer and, for location-tracked kinds, a location
 * warning, distance, track point count and route map. The main composable collects the session,
 * elapsed time, pet name and participants from `ActivitySessionViewModel` and redraws whenever any
 * of them changes. It also holds two pieces of local state: the latest location issue, rechecked
 * on every resume, and the keep-screen-on choice. The finish, cancel and per-participant controls
 * send their actions back to the view model. `formatElapsed` turns the millisecond counters used
 * here into clock text.
 */
package com.zenranex.app.ui.activity

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zenranex.app.data.activity.ActiveSession
import com.zenranex.app.domain.activity.LocationIssue
import com.zenranex.app.domain.activity.LocationReadiness
import com.zenranex.app.notify.ActivityNotifications
import com.zenranex.app.ui.common.PetAvatar
import com.zenranex.app.ui.common.TrackMapView
import com.zenranex.app.ui.common.accent
import com.zenranex.app.ui.theme.accentOutline
import ru.zalravik.shared.MetricType

/**
 * Идущая тренировка для одного или нескольких питомцев: общий таймер, часы
 * участников, а при записи трека — дистанция и карточка маршрута.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivitySessionScreen(
    onFinished: (eventId: Long?) -> Unit,
    onBack: () -> Unit,
    model: ActivitySessionViewModel = viewModel(factory = ActivitySessionViewModel.Factory),
) {
    // Each flow is collected with lifecycle awareness, so collection stops while the screen is
    // below STARTED, and each recomposition reads the latest value.
    val session by model.session.collectAsStateWithLifecycle()
    val elapsed by model.elapsed.collectAsStateWithLifecycle()
    val petName by model.petName.collectAsStateWithLifecycle()
    val participants by model.participants.collectAsStateWithLifecycle()
    // One accent colour is computed here and shared by the big timer and the route drawn on the
    // map.
    val accent = MetricType.ACTIVITY.accent()
    val context = LocalContext.current

    // Проблему с геолокацией перепроверяем при возврате в приложение: выключил
    // GPS в настройках, нажал «Назад» — видим, что сделать, не закрывая тренировку.
    var issue by remember { mutableStateOf<LocationIssue?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer.
    // `onDispose` removes the old observer so it never outlives the screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The lifecycle registry replays events up to the current state when an observer
                // is added, so this check also runs right after the first composition. A null
                // result hides the warning card.
                issue = LocationReadiness.check(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Сессию могли завершить не с этого экрана — тогда просто выходим.
    LaunchedEffect(session) {
        // This restarts on every change of `session` and leaves the screen whenever the value is
        // null.
        if (session == null) onBack()
    }

    // «Не выключать экран» — только пока тренировка идёт и экран открыт.
    var keepScreenOn by rememberSaveable { mutableStateOf(false) }
    val view = LocalView.current
    // This is keyed on both the toggle and whether a session exists, so flipping either one
    // reapplies the flag. `onDispose` clears the flag before each reapply and when the screen
    // leaves, so the window flag never outlasts the screen.
    DisposableEffect(keepScreenOn, session != null) {
        view.keepScreenOn = keepScreenOn && session != null
        onDispose { view.keepScreenOn = false }
    }

    // The effects above are declared before this early return, so they stay registered even while
    // the session is null.
    val current = session ?: return // пока сессия не пришла — показывать нечего
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SessionTitle(current) },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 20.dp),
        ) {
            // Содержимое прокручивается, кнопки ниже остаются на месте.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    petName ?: "",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(20.dp))

                // `elapsed` is in milliseconds. For example, 3,725,000 ms is shown as "1:02:05".
                Text(
                    formatElapsed(elapsed),
                    style = MaterialTheme.typography.displayLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = accent,
                )

                // Only kinds that track location get the warning, distance, point count and map.
                // Other kinds show just the clock and participants.
                if (current.kind.tracksLocation) {
                    issue?.let { currentIssue ->
                        Spacer(Modifier.height(12.dp))
                        LocationWarningCard(
                            issue = currentIssue,
                            onFix = {
                                // Экрана настроек на устройстве может и не быть.
                                runCatching {
                                    // `runCatching` swallows the failure thrown when no activity
                                    // can handle the settings intent, so tapping the button then
                                    // does nothing instead of crashing.
                                    context.startActivity(LocationReadiness.settingsIntent(context, currentIssue))
                                }
                            },
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The distance text comes from the same helper the notification uses, so
                        // both show the same wording.
                        Text(
                            ActivityNotifications.distanceText(current.distanceMeters),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Spacer(Modifier.size(10.dp))
                        Text(
                            "точек в треке: ${current.points.size}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    ) {
                        RouteCardContent(current, accent)
                    }
                }

                Spacer(Modifier.height(20.dp))
                // Полоса участников — только когда их несколько или кто-то уже вышел.
                if (participants.size > 1 || participants.singleOrNull()?.leftAt != null) {
                    // `nowAt` is built from the start time plus the same `elapsed` value as the
                    // big timer, so every participant clock follows the same tick. Control is
                    // allowed only for kinds that do not track location. Removing a pet passes
                    // `onFinished(null)` to `leave` as its callback.
                    ParticipantsStrip(
                        participants = participants,
                        startedAt = current.startedAt,
                        nowAt = current.startedAt + elapsed,
                        canControl = !current.kind.tracksLocation,
                        onRemove = { petId -> model.leave(petId) { onFinished(null) } },
                        onTogglePause = { petId, paused -> model.setPaused(petId, paused) },
                    )
                    Spacer(Modifier.height(14.dp))
                }
            }

            // The whole row is toggleable with `Role.Switch`, so tapping anywhere on it flips the
            // setting. The `Switch` below has a null `onCheckedChange`, so it only displays the
            // value and cannot handle the same tap twice.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .toggleable(value = keepScreenOn, role = Role.Switch, onValueChange = { keepScreenOn = it }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Не выключать экран", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                Switch(checked = keepScreenOn, onCheckedChange = null)
            }
            // The hint depends on the session kind. Tracked sessions mention background recording
            // and the notification, while others explain that time is measured from the start
            // mark.
            Text(
                if (current.kind.tracksLocation) {
                    "Экран можно погасить: запись идёт в фоне, остановить её можно и из уведомления."
                } else {
                    "Приложение можно свернуть: время считается по отметке старта, а не таймером."
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(14.dp))

            // `onFinished` is handed to the view model unchanged, and the model supplies the event
            // id it is called with.
            OutlinedButton(
                onClick = { model.finish(onFinished) },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.accentOutline),
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
            ) { FinishButtonLabel() }
            // Cancel tells the model first and then navigates back immediately, without waiting
            // for the session flow to turn null.
            TextButton(
                onClick = {
                    model.cancel()
                    onBack()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
            ) { CancelButtonLabel() }
            // `navigationBarsPadding` adds the navigation bar inset to this 12 dp gap, so the
            // cancel button sits above the system bar.
            Spacer(Modifier.height(12.dp).navigationBarsPadding())
        }
    }
}

/**
 * Shows the title of the session kind in the top bar.
 */
@Composable
private fun SessionTitle(session: ActiveSession) {
    Text(session.kind.title)
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}

/** Карточка маршрута: трек на карте или, пока карты нет, сам трек. */
@Composable
private fun RouteCardContent(session: ActiveSession, color: Color) {
    // Draws the session's recorded points in the accent colour, with 12 dp of padding inside the
    // card.
    TrackMapView(
        points = session.points,
        color = color,
        modifier = Modifier.padding(12.dp),
    )
}

@Composable
private fun FinishButtonLabel() {
    Text("Завершить и сохранить", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun CancelButtonLabel() {
    Text("Отменить без сохранения")
}

@Composable
private fun RemoveButtonLabel() {
    Text("Закончить", maxLines = 1, style = MaterialTheme.typography.labelLarge)
}

/**
 * Полоса участников: у каждого питомца свои часы и своя пауза.
 */
@Composable
private fun ParticipantsStrip(
    participants: List<SessionPet>,
    startedAt: Long,
    nowAt: Long,
    canControl: Boolean,
    onRemove: (Long) -> Unit,
    onTogglePause: (petId: Long, paused: Boolean) -> Unit,
) {
    // Each participant column is 132 dp wide, so the row scrolls sideways once the columns no
    // longer fit the width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (participant in participants) {
            // A participant counts as gone as soon as `leftAt` is set. A gone participant is
            // dimmed to 45% opacity and shows a label instead of buttons.
            val gone = participant.leftAt != null
            Column(
                modifier = Modifier
                    .width(132.dp)
                    .alpha(if (gone) 0.45f else 1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PetAvatar(name = participant.name, photoHash = participant.photoHash, size = 52.dp)
                Spacer(Modifier.height(4.dp))
                Text(
                    participant.name,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each clock uses the participant's own elapsed value, measured against the shared
                // start and the current moment.
                Text(
                    formatElapsed(participant.elapsedMillis(startedAt, nowAt)),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (participant.paused) {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                // The gone branch is checked first, so a participant who left never gets controls
                // even when control is allowed. When the pet is not gone and control is off,
                // nothing is drawn below the clock.
                when {
                    gone -> Text(
                        "вышел",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Пауза и уход доступны, только когда трек не пишется.
                    canControl -> {
                        Spacer(Modifier.height(8.dp))
                        // The button sends the opposite of the current paused flag, and its label
                        // switches between resume and pause to match.
                        FilledTonalButton(
                            onClick = { onTogglePause(participant.petId, !participant.paused) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) {
                            Text(
                                if (participant.paused) "Продолжить" else "Пауза",
                                maxLines = 1,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        Spacer(Modifier.height(6.dp))
                        OutlinedButton(
                            onClick = { onRemove(participant.petId) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            shape = RoundedCornerShape(14.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.accentOutline),
                            contentPadding = PaddingValues(horizontal = 8.dp),
                        ) { RemoveButtonLabel() }
                    }
                }
            }
        }
    }
}

/**
 * h:mm:ss / mm:ss.
 */
fun formatElapsed(millis: Long): String {
    // Integer division drops the sub-second part. For example, 59,999 ms becomes 59 seconds and
    // shows as "00:59".
    val total = millis / 1000
    val hours = total / 3600
    // Taking the remainder of 3600 first keeps minutes between 0 and 59, so the hours carry the
    // rest.
    val minutes = (total % 3600) / 60
    val seconds = total % 60
    // The hours form is used only from one full hour up. For example, 3,725 s gives 1, 2 and 5,
    // shown as "1:02:05", while 125 s gives "02:05" with zero-padded minutes.
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
    else "%02d:%02d".format(minutes, seconds)
}
