/*
 * Runs a breathing-rate measurement on one screen, moving through four phases held in local
 * Compose state: an optional first-time instruction, an idle start page, a running tap counter and
 * a result page. Each accepted tap appends its offset in milliseconds from the start of the run to
 * an immutable list. That list is the only data passed to BreathCounter to judge acceptance, rate,
 * quality, span and the idle timeout. The phase switch picks which private content composable
 * fills the column, and each one reports back through callbacks that reset the list or change the
 * phase. Saving hands the rounded rate to the caller's onSave.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import kotlin.math.sin
import ru.zalravik.shared.BreathCounter
import ru.zalravik.shared.BreathQuality

/**
 * Полноэкранный счётчик дыхания: каждое касание области замера — один вдох.
 * Экран не гаснет только на время замера. Завершение: вручную (кнопка)
 * или автоматически (пауза без касаний). Результат передаётся в [onSave].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BreathCounterScreen(
    startWithInstruction: Boolean,
    onInstructionSeen: () -> Unit,
    onSave: (bpm: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The starting phase is read only on first composition because remember has no key, so a later
    // change of startWithInstruction does not send an open screen back to the instruction.
    var phase by remember { mutableStateOf(if (startWithInstruction) Phase.INSTRUCTION else Phase.IDLE) }
    // The list is replaced, never mutated, so every accepted tap produces a new value that
    // recomposes the screen and restarts the effect keyed on taps.size below.
    var taps by remember { mutableStateOf(emptyList<Long>()) }
    // Wall-clock time of the press on Start, and zero before the first run. A tap 1200 ms after
    // Start is stored as 1200.
    var startedAt by remember { mutableStateOf(0L) }
    val haptics = LocalHapticFeedback.current
    val view = LocalView.current

    // Экран не гаснет — но только пока идёт замер.
    DisposableEffect(phase) {
        // On a phase change the old effect's onDispose clears the flag before this line sets it
        // again, so the flag is true only while the phase is RUNNING and is cleared when the
        // screen leaves composition.
        view.keepScreenOn = phase == Phase.RUNNING
        onDispose { view.keepScreenOn = false }
    }

    // Авто-завершение: без нового вдоха (по логике BreathCounter.idleTimeoutMillis)
    // считаем паузу. LaunchedEffect перезапускается при каждом тапе (taps.size как ключ).
    LaunchedEffect(phase, taps.size) {
        // No timer runs before the first tap, so an untouched run stays in RUNNING until Done is
        // pressed. Each accepted tap changes taps.size, which cancels the pending delay and starts
        // a fresh one, so DONE comes only after a full timeout with no accepted tap. Rejected taps
        // leave the list unchanged and do not restart the wait.
        if (phase != Phase.RUNNING || taps.isEmpty()) return@LaunchedEffect
        delay(BreathCounter.idleTimeoutMillis(taps))
        // If Done was pressed first, the phase change cancels this coroutine during the delay and
        // this line is not reached.
        phase = Phase.DONE
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Частота дыхания") },
                navigationIcon = {
                    TextButton(onClick = onDismiss) { Text("Отмена") }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The when covers every Phase value, so a new phase needs its own branch here.
            when (phase) {
                // onInstructionSeen runs before the move to IDLE so the caller can record that the
                // instruction was shown. This phase is reachable only as the initial phase.
                Phase.INSTRUCTION -> InstructionContent(
                    onStart = {
                        onInstructionSeen()
                        phase = Phase.IDLE
                    },
                )
                // Start clears old taps and takes a new time base before switching to RUNNING, so
                // offsets from different runs never mix.
                Phase.IDLE -> IdleContent(
                    onStart = {
                        taps = emptyList()
                        startedAt = System.currentTimeMillis()
                        phase = Phase.RUNNING
                    },
                )
                // elapsed is taken at the moment of the press, and BreathCounter.accepts decides
                // from the current list and this candidate whether it counts. The filtering rules
                // live there, not in this screen.
                Phase.RUNNING -> RunningContent(
                    taps = taps,
                    onTap = {
                        val elapsed = System.currentTimeMillis() - startedAt
                        if (BreathCounter.accepts(taps, elapsed)) {
                            // Appending keeps the offsets in press order.
                            taps = taps + elapsed
                            // Haptic feedback fires only for accepted taps, so the user can feel
                            // when a press was ignored.
                            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        }
                    },
                    onFinish = { phase = Phase.DONE },
                )
                // Retry returns to IDLE rather than RUNNING, and startedAt is renewed only when
                // Start is pressed again.
                Phase.DONE -> ResultContent(
                    taps = taps,
                    onSave = onSave,
                    onRetry = {
                        taps = emptyList()
                        phase = Phase.IDLE
                    },
                )
            }
        }
    }
}

/** Показ-на-первый раз: что считать, как не ошибиться, кнопка «Всё понятно». */
@Composable
private fun ColumnScope.InstructionContent(onStart: () -> Unit) {
    // The text column takes the free height through weight and scrolls, while the unweighted
    // button column below keeps its own height, so the button stays visible on short screens.
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
    ) {
        Text("Как считать дыхание", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(20.dp))
        BreathWaveIllustration(Modifier.fillMaxWidth().height(120.dp))
        Spacer(Modifier.height(20.dp))
        InstructionStep("1", "Дождитесь, когда питомец спит или спокойно лежит. После игры или еды показатель будет завышен.")
        InstructionStep("2", "Смотрите на грудную клетку. Подъём и опускание — это одно дыхание, а не два.")
        InstructionStep("3", "Касайтесь экрана на каждом вдохе. Считать секунды и умножать не нужно — приложение посчитает само.")
        InstructionStep("4", "Считайте хотя бы 15 секунд. Если перестать касаться, замер завершится сам.")
    }
    Column(Modifier.padding(horizontal = 28.dp, vertical = 20.dp)) {
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("Всё понятно, начать") }
    }
}

/**
 * Places a step number in the primary color beside its text, top-aligned so that wrapped text
 * starts level with the number.
 */
@Composable
private fun InstructionStep(number: String, text: String) {
    Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.Top) {
        Text(
            number,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.padding(end = 12.dp),
        )
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Иллюстрация: кривая «вдох вверх, выдох вниз» + маркеры одного дыхания. */
@Composable
private fun BreathWaveIllustration(modifier: Modifier = Modifier) {
    // Colors are read here because MaterialTheme is available only in the composable scope, not
    // inside the Canvas draw lambda.
    val primary = MaterialTheme.colorScheme.primary
    val accent = MaterialTheme.colorScheme.secondary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = modifier) {
        // A center at 42% of the height with an amplitude of 26% keeps the wave between 16% and
        // 68% of the height, which leaves the lower part free for the brace.
        val midY = size.height * 0.42f
        val amp = size.height * 0.26f
        val cycles = 2.5f
        val path = Path()
        val steps = 160
        // 161 points sample 2.5 sine cycles across the width. The minus sign makes the curve rise
        // first because screen y grows downward.
        for (i in 0..steps) {
            val t = i / steps.toFloat()
            val x = size.width * t
            val y = midY - amp * sin(2f * Math.PI.toFloat() * cycles * t)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, primary, style = Stroke(width = 4.dp.toPx()))

        // Горизонтальная скоба: одно дыхание (первый полный цикл кривой).
        val cycleEndX = size.width / cycles
        // One cycle spans width / 2.5, so a 400 px canvas gives a brace from 0 to 160 px. The
        // brace sits 16 dp below the lowest point of the wave.
        val braceY = midY + amp + 16.dp.toPx()
        drawLine(accent, Offset(0f, braceY), Offset(cycleEndX, braceY), strokeWidth = 3.dp.toPx())
        // Short vertical ticks mark both ends of the brace.
        drawLine(accent, Offset(0f, braceY - 8f), Offset(0f, braceY + 8f), strokeWidth = 3.dp.toPx())
        drawLine(accent, Offset(cycleEndX, braceY - 8f), Offset(cycleEndX, braceY + 8f), strokeWidth = 3.dp.toPx())
        // A faint dot on the midline marks where the first cycle ends.
        drawCircle(onSurfaceVariant.copy(alpha = 0.25f), radius = 2.dp.toPx(), center = Offset(cycleEndX, midY))
    }
    // The caption is emitted after the Canvas without its own container, so the caller's layout
    // places it. In InstructionContent that is the scrolling column.
    Text(
        "Один подъём и спад грудной клетки = одно дыхание",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
    )
}

/** Стартовый экран: инструкция и большая кнопка «Старт». */
@Composable
private fun ColumnScope.IdleContent(onStart: () -> Unit) {
    // Uses the same split as the instruction page: weighted, centered text above and an unweighted
    // full-width button below.
    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Счётчик дыхания",
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Питомец должен спать или спокойно лежать. Нажмите «Старт» и касайтесь экрана на каждом вдохе.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
    Column(Modifier.padding(horizontal = 28.dp, vertical = 20.dp)) {
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().height(64.dp),
        ) { Text("Старт", style = MaterialTheme.typography.titleLarge) }
    }
}

/** Замер: гигантский счётчик вдохов на всей области над кнопкой «Готово». */
@Composable
private fun ColumnScope.RunningContent(
    taps: List<Long>,
    onTap: () -> Unit,
    onFinish: () -> Unit,
) {
    // The rate is recomputed from the whole list on every recomposition, and null means
    // BreathCounter gives no rate yet.
    val rate = BreathCounter.rate(taps)
    val rateText = if (rate == null) " " else "≈ ${rate.roundToInt()} дых/мин"
    Box(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                shape = RoundedCornerShape(28.dp),
            )
            .pointerInput(Unit) {
                // onPress fires on touch down, so a breath counts at contact rather than at
                // release. tryAwaitRelease then waits for the finger to lift, so one press
                // produces one onTap call.
                detectTapGestures(onPress = {
                    onTap()
                    tryAwaitRelease()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Shows the number of accepted taps, not the number of presses.
            Text(
                text = taps.size.toString(),
                fontSize = 96.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = if (taps.isEmpty()) "касайтесь на каждом вдохе" else "вдохов отмечено",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            // Пока частоты нет, место под строку «≈ N дых/мин» занято пробелом,
            // чтобы центр экрана не прыгал, когда она появится.
            Text(
                text = rateText,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The hint appears only for 1 to 5 taps. Before the first tap the line above already
            // prompts the user.
            if (taps.size in 1..5) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "продолжайте, нужно хотя бы 6 вдохов",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    Column(Modifier.padding(horizontal = 28.dp, vertical = 20.dp)) {
        // Done ends the run by hand and opens the result page whatever the count is.
        OutlinedButton(
            onClick = onFinish,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("Готово") }
    }
}

/** Итог: крупное число + плашка точности + «Сохранить» (если замер надёжный). */
@Composable
private fun ColumnScope.ResultContent(
    taps: List<Long>,
    onSave: (Int) -> Unit,
    onRetry: () -> Unit,
) {
    // All three values come from the same final list. seconds uses integer division, so a span of
    // 14999 ms shows as 14 s.
    val rate = BreathCounter.rate(taps)
    val quality = BreathCounter.quality(taps)
    val seconds = BreathCounter.spanMillis(taps) / 1000

    Column(
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The number is shown only when a rate exists and quality is not NOT_ENOUGH. Otherwise the
        // failure text is shown.
        if (rate != null && quality != BreathQuality.NOT_ENOUGH) {
            Text(
                text = rate.roundToInt().toString(),
                fontSize = 110.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Text("дыханий в минуту", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            Text(
                text = "${taps.size} вдохов за $seconds с",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A ROUGH result still shows the number and still offers saving, with a warning below
            // it.
            if (quality == BreathQuality.ROUGH) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "Замер короткий, число приблизительное. Для надёжности посчитайте не меньше 15 секунд.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            Text(
                "Слишком мало вдохов",
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Нужно отметить хотя бы 4 вдоха подряд. Попробуйте ещё раз, когда питомец успокоится.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
    Column(Modifier.padding(horizontal = 28.dp, vertical = 20.dp)) {
        // This repeats the condition above, so Save appears only alongside a displayed number. The
        // saved value is the same rounded figure shown on screen.
        if (rate != null && quality != BreathQuality.NOT_ENOUGH) {
            Button(
                onClick = { onSave(rate.roundToInt()) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text("Сохранить в показатель") }
            Spacer(Modifier.height(10.dp))
        }
        // Retry is offered in both outcomes.
        OutlinedButton(
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("Замерить ещё раз") }
    }
}

/**
 * The callbacks move through the phases in declared order, INSTRUCTION, IDLE, RUNNING, DONE, and a
 * retry leads from DONE back to IDLE.
 */
private enum class Phase { INSTRUCTION, IDLE, RUNNING, DONE }
