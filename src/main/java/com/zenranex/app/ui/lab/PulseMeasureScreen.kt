package com.zenranex.app.ui.lab

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

import com.zenranex.app.domain.audio.PulseFix

import kotlin.math.roundToInt

/**
 * Замер пульса по звуку: инструкция → запись с микрофона (секунды, уверенность, спектр,
 * лучший отсчёт) → итог. Запись начинается только с разрешением RECORD_AUDIO.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PulseMeasureScreen(onBack: () -> Unit) {
    val viewModel: PulseMeasureViewModel = viewModel(factory = PulseMeasureViewModel.Factory)
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    var denied by remember { mutableStateOf(false) }
    // Что запустить, когда разрешение дадут: первый замер или повтор.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        denied = !granted
        if (granted) pending?.invoke()
        pending = null
    }
    val stop = remember(viewModel) { PulseMeasureStopAction(viewModel) }
    val again = remember(viewModel) { PulseMeasureAgainAction(viewModel) }

    fun withMicrophone(action: () -> Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            denied = false
            action()
        } else {
            pending = action
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Пульс по звуку") },
                navigationIcon = { PulseMeasureBackButton(onBack) },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 16.dp),
        ) {
            when (state.stage) {
                MeasureStage.INSTRUCTION -> Instruction(
                    unprocessed = viewModel.unprocessedSupported,
                    denied = denied,
                    onStart = { withMicrophone(viewModel::instructionSeen) },
                )
                MeasureStage.LISTENING -> Listening(state, onStop = stop)
                MeasureStage.DONE -> Done(state, onAgain = { withMicrophone(again) })
            }
        }
    }
}

@Composable
private fun ColumnScope.Instruction(unprocessed: Boolean, denied: Boolean, onStart: () -> Unit) {
    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text("Как слушать сердце", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(16.dp))
        Text(
            "Положите питомца набок или держите спокойно. Прижмите телефон нижним краем (там микрофон) " +
                "к груди слева, сразу за локтем. Не двигайте телефон и не говорите — замер займёт 10–40 секунд.",
            style = MaterialTheme.typography.bodyLarge,
        )
        if (!unprocessed) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Телефон обрабатывает звук с микрофона, поэтому тихие тоны сердца может быть слышно хуже.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (denied) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Без доступа к микрофону пульс не измерить. Разрешите запись звука.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    Button(onClick = onStart, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Начать замер") }
}

@Composable
private fun ColumnScope.Listening(state: PulseMeasureState, onStop: () -> Unit) {
    Column(
        Modifier.weight(1f).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Слушаю… ${state.seconds.toInt()} с", style = MaterialTheme.typography.titleMedium)
        BestReading(state.best)
        Text(
            "Уверенность: ${(state.nowConfidence * 100).roundToInt()} %",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LinearProgressIndicator(
            progress = { state.nowConfidence.toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
        )
        SpectrumView(state.spectrum, state.binHz, Modifier.fillMaxWidth().height(120.dp))
    }
    OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Стоп") }
}

@Composable
private fun ColumnScope.Done(state: PulseMeasureState, onAgain: () -> Unit) {
    Column(
        Modifier.weight(1f).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        val best = state.best
        when {
            state.error != null -> Text(
                state.error,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
            state.gaveUp || best == null -> Text(
                "Ритм не удалось расслышать. Прижмите телефон плотнее, в тишине, и попробуйте ещё раз.",
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            else -> {
                BestReading(best)
                Text(
                    "за ${best.seconds.toInt()} с записи",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    Button(onClick = onAgain, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("Ещё раз") }
}

/** Крупное число ударов в минуту или прочерк, пока отсчёта нет. */
@Composable
private fun BestReading(best: PulseFix.Reading?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            best?.bpm?.toString() ?: "—",
            fontSize = 72.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Text("уд/мин", style = MaterialTheme.typography.titleMedium)
    }
}
