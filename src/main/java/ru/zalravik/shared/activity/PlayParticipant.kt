package ru.zalravik.shared.activity

/**
 * Питомец в прогулке. [pausedAt] = миг начала текущей паузы, null = бежит; [pausedMillis]
 * — уже завершённые паузы. Время и для экрана, и для сохранения считает одна функция
 * [elapsedMillis].
 */
data class PlayParticipant(
    val petUuid: String,
    val pausedAt: Long? = null,
    val pausedMillis: Long = 0,
) {
    val paused: Boolean get() = pausedAt != null

    /** Время конкретного питомца в прогулке на момент `until` без учёта пауз. */
    fun elapsedMillis(startedAt: Long, until: Long): Long {
        // An open pause counts up to until; a pause opened after until is clamped to 0 instead of
        // adding time.
        val openPause = pausedAt?.let { (until - it).coerceAtLeast(0) } ?: 0L
        // Example: start 0, until 600000, closed pauses 60000, open since 540000 gives 480000 ms.
        return (until - startedAt - pausedMillis - openPause).coerceAtLeast(0)
    }

    /** Пауза/возврат. Повтор того же состояния — no-op. */
    fun paused(paused: Boolean, at: Long): PlayParticipant = when {
        paused && pausedAt == null -> copy(pausedAt = at)
        // Resuming folds the open pause into pausedMillis through settled.
        !paused && pausedAt != null -> settled(at)
        else -> this
    }

    /** Закрыть идущую паузу, добавив её длительность к [pausedMillis]. */
    fun settled(at: Long): PlayParticipant {
        val openedAt = pausedAt ?: return this
        return copy(pausedAt = null, pausedMillis = pausedMillis + (at - openedAt).coerceAtLeast(0))
    }
}
