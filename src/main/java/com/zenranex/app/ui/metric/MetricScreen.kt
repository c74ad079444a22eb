package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.SportsTennis
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.zenranex.app.Graph
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.domain.activity.ActivityKind
import com.zenranex.app.domain.activity.ActivityRecorder
import com.zenranex.app.domain.activity.LocationIssue
import com.zenranex.app.domain.activity.LocationReadiness
import com.zenranex.app.ui.activity.LocationIssueDialog

import kotlinx.coroutines.delay

import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/** Сколько держится плашка «Сохранено». */
private const val SAVED_FLASH_MILLIS = 1_500L

/**
 * Экран метрики питомца: ввод, события или тренд, сводка и список записей окна
 * ([MetricScreenBody]), лист добавления и правки записи, счётчик дыхания.
 *
 * У активности в шапке — запуск прогулки и игры: выбор участников, затем экран сессии
 * ([onOpenActivitySession]). У пульса — замер по звуку ([onOpenPulse]).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetricScreen(
    petId: Long,
    metric: MetricType,
    onBack: () -> Unit,
    onOpenActivitySession: () -> Unit,
    onOpenPulse: () -> Unit = {},
) {
    val viewModel: MetricViewModel = viewModel(
        key = "metric_${petId}_${metric.key}",
        factory = MetricViewModel.factory(petId, metric),
    )
    val state = viewModel.state.collectAsState()
    val textSuggestions by viewModel.textSuggestions.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }

    val savedFlash = remember { mutableStateOf(false) }
    val counterOpen = remember { mutableStateOf(false) }
    val petSpecies = remember { mutableStateOf<Species?>(null) }
    val petIsOwn = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<HealthRecord?>(null) }
    val sheetOpen = remember { mutableStateOf(false) }
    var pet by remember { mutableStateOf<Pet?>(null) }
    // Вид активности, для которого открыт выбор участников.
    var startingKind by remember { mutableStateOf<ActivityKind?>(null) }
    // Чего не хватает прогулке (разрешение, GPS) — до выбора участников.
    var locationIssue by remember { mutableStateOf<Pair<ActivityKind, LocationIssue>?>(null) }

    LaunchedEffect(petId) {
        Graph.repository.observePet(petId).collect {
            pet = it
            petSpecies.value = it?.species
            petIsOwn.value = it?.owner ?: false
        }
    }
    // Плашку прячет экран, а не она сама.
    LaunchedEffect(savedFlash.value) {
        if (savedFlash.value) {
            delay(SAVED_FLASH_MILLIS)
            savedFlash.value = false
        }
    }

    if (counterOpen.value) {
        BreathCounterScreen(
            startWithInstruction = !Graph.prefs.breathInstructionSeen,
            onInstructionSeen = { Graph.prefs.breathInstructionSeen = true },
            onSave = { bpm ->
                viewModel.save(
                    HealthRecord(
                        petId = petId,
                        metric = MetricType.RESPIRATORY_RATE,
                        timestamp = System.currentTimeMillis(),
                        value1 = bpm.toDouble(),
                    ),
                )
                counterOpen.value = false
                savedFlash.value = true
            },
            onDismiss = { counterOpen.value = false },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(metric.title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    if (metric == MetricType.PULSE || metric == MetricType.PULSE_BP) {
                        IconButton(onClick = onOpenPulse) {
                            Icon(Icons.Filled.MonitorHeart, contentDescription = "Измерить пульс по звуку")
                        }
                    }
                    if (metric == MetricType.ACTIVITY) {
                        ActivityKind.entries.forEach { kind ->
                            IconButton(onClick = {
                                // A running session is opened, not restarted.
                                val problem = if (kind.tracksLocation) LocationReadiness.check(context) else null
                                when {
                                    Graph.activitySessions.state.value != null -> onOpenActivitySession()
                                    problem != null -> locationIssue = kind to problem
                                    else -> startingKind = kind
                                }
                            }) {
                                Icon(
                                    if (kind.tracksLocation) Icons.AutoMirrored.Filled.DirectionsWalk else Icons.Filled.SportsTennis,
                                    contentDescription = kind.startLabel,
                                )
                            }
                        }
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    editing.value = null
                    sheetOpen.value = true
                },
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Добавить")
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        MetricScreenBody(
            metric = metric,
            viewModel = viewModel,
            state = state,
            scope = scope,
            savedFlash = savedFlash,
            counterOpen = counterOpen,
            petSpecies = petSpecies,
            petIsOwn = petIsOwn,
            editing = editing,
            sheetOpen = sheetOpen,
            snackbarHostState = snackbarHostState,
            padding = padding,
        )
    }

    if (sheetOpen.value) {
        val existing = editing.value
        val close = {
            sheetOpen.value = false
            editing.value = null
        }
        AddRecordSheet(
            // A companion's record (pulse under pulse and pressure) is edited with its own fields.
            metric = existing?.metric ?: metric,
            species = petSpecies.value,
            existing = existing,
            existingAttachments = existing?.let { state.value.attachments[it.id] }.orEmpty(),
            textSuggestions = textSuggestions,
            // Fields split into a companion (pulse under pulse and pressure) show the part's value.
            suggestions = existing?.let { e ->
                FieldSplit.movedFields(e.metric).mapNotNull { f ->
                    val d = FieldSplit.destinationOf(e.metric, f.slot) ?: return@mapNotNull null
                    val uuid = FieldSplit.splitUuid(e.sync.uuid, d.metric.key)
                    state.value.records.firstOrNull { it.sync.uuid == uuid }?.valueAt(d.slot)?.let { f.slot to it }
                }.toMap()
            }.orEmpty(),
            onDismiss = close,
            onSave = { record, pending, removed ->
                viewModel.save(record, pending, removed)
                close()
                savedFlash.value = true
            },
        )
    }

    locationIssue?.let { (kind, problem) ->
        LocationIssueDialog(
            issue = problem,
            onRecordTimeOnly = {
                locationIssue = null
                startingKind = kind
            },
            onDismiss = { locationIssue = null },
        )
    }

    startingKind?.let { kind ->
        PickPetsDialog(
            title = kind.title,
            required = petId,
            onDismiss = { startingKind = null },
            onStart = { ids ->
                startingKind = null
                // The notification title names one pet only.
                ActivityRecorder.start(context, ids, kind, if (ids.size == 1) pet?.name else null, pet?.species ?: Species.OTHER)
                onOpenActivitySession()
            },
        )
    }
}
