package com.zenranex.app.data.sync

import android.util.Log
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "Sync"

/**
 * Запускает обмен в удобные моменты и не больше одного за раз.
 *
 * Три момента:
 *  - по расписанию (раз в несколько минут);
 *  - после изменения записи — но с задержкой, чтобы не дёргать облако
 *    на каждую правку, а собрать пачку;
 *  - при возврате в приложение.
 *
 * Без блокировки сработали бы два обмена одновременно, поэтому
 * параллельно всегда идёт только один.
 */
class SyncTrigger(
    private val engine: SyncEngine,
    /** Есть ли сейчас связь. Без неё обмен по расписанию не начинать. */
    private val online: () -> Boolean = { true },
) {
    // SupervisorJob keeps one failed launch from cancelling the others, including the timer loop.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Одновременно идёт только один обмен.
    private val lock = Mutex()

    // Флаг «уже идёт», читаемый без блокировки. Нужен, чтобы nudge
    // не ставил таймер, пока обмен ещё идёт.
    @Volatile private var busy = false

    // Отложенный обмен после правок; новая правка отменяет его и ставит заново.
    @Volatile private var pending: Job? = null

    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    // A null INTERVAL turns off scheduled syncs entirely.
    init {
        // По расписанию. Ждём первый интервал и дальше по кругу.
        INTERVAL?.let { period ->
            scope.launch {
                while (true) {
                    // The first scheduled sync comes one full interval after creation, not at
                    // start.
                    delay(period)
                    if (online()) {
                        run("по времени")
                    } else {
                        Log.i(TAG, "Обмен по времени пропущен: нет сети")
                    }
                }
            }
        }
    }

    /**
     * После правки. Не запускает обмен сразу: каждая новая правка
     * отодвигает его, пока не станет тихо на всё окно.
     */
    fun nudge() {
        // Пока идёт обмен, будить незачем.
        if (busy) return

        // Each edit restarts the quiet window: edits at 0 s and 5 s give one sync at 13 s.
        pending?.cancel()
        pending = scope.launch {
            delay(QUIET_MILLIS)
            run("после изменений")
        }
    }

    /** Вернулись в приложение. */
    fun now() {
        // Unlike the timer, this skips the connectivity check.
        scope.launch { run("при возврате") }
    }

    private suspend fun run(why: String) {
        // Callers that arrive during a sync wait for the lock and then run their own sync; they
        // are queued, not dropped.
        lock.withLock {
            busy = true
            _running.value = true
            try {
                when (val outcome = engine.sync()) {
                    is SyncOutcome.Ok ->
                        Log.i(TAG, "Обмен $why: получено ${outcome.received}, отправлено ${outcome.sent}")
                    is SyncOutcome.NeedsNames ->
                        Log.i(TAG, "Обмен ждёт ответа про клички")
                    is SyncOutcome.NotSignedIn -> Unit // до входа — не о чем.
                    is SyncOutcome.Failed ->
                        // Не падаем: обмен повторится позже.
                        Log.w(TAG, "Обмен $why не удался: ${outcome.reason}")
                }
            } finally {
                // Reset in finally so a thrown or cancelled sync doesn't leave busy set, which
                // would make nudge ignore every later edit.
                busy = false
                _running.value = false
            }
        }
    }

    companion object {
        // Тихое окно для пачки правок.
        const val QUIET_MILLIS = 8_000L

        // Раз в сколько обмениваться по расписанию.
        val INTERVAL: Duration? = 10.minutes
    }
}
