package ru.zalravik.shared.activity

/**
 * Идущая прогулка. [startedAt] — общий старт для всех участников, паузы же у каждого свои,
 * поэтому время считается для конкретного питомца ([elapsedMillis]).
 */
data class PlaySession(
    val startedAt: Long,
    val participants: List<PlayParticipant> = emptyList(),
    val finishedAt: Long? = null,
) {
    val running: Boolean get() = finishedAt == null

    /** Время питомца на момент [now] (или финиша, если прогулка завершена); 0 для неучастника. */
    fun elapsedMillis(petUuid: String, now: Long): Long {
        // After finishing, now is ignored, so a finished session always reports the same time.
        val until = finishedAt ?: now
        return participants.firstOrNull { it.petUuid == petUuid }?.elapsedMillis(startedAt, until) ?: 0L
    }

    /** Наибольшее время среди участников; 0, если участников нет. */
    fun longestMillis(now: Long): Long {
        val until = finishedAt ?: now
        return participants.maxOfOrNull { it.elapsedMillis(startedAt, until) } ?: 0L
    }

    /** Пауза/возврат участника. Повтор того же состояния — no-op. */
    fun paused(petUuid: String, paused: Boolean, at: Long): PlaySession = copy(
        participants = participants.map { if (it.petUuid == petUuid) it.paused(paused, at) else it },
    )

    /**
     * Open pauses are closed at the finish time first, so pausedMillis holds every pause and no
     * pause stays open.
     */
    fun finished(at: Long): PlaySession = copy(
        participants = participants.map { it.settled(at) },
        finishedAt = at,
    )

    companion object {
        /** Минимальная длительность прогулки для сохранения. */
        const val MIN_SAVE_MILLIS = 60_000L

        /** Возраст, после которого сессия считается устаревшей (12 часов). */
        const val STALE_MILLIS = 12L * 60 * 60 * 1000

        /** Минуты для дневника: округление до ближайшего, минимум 1. */
        fun minutesOf(elapsedMillis: Long): Long {
            // Rounds half up: 90000 ms is 1.5 minutes and becomes 2; 29000 ms rounds to 0 and is
            // raised to 1.
            val minutes = Math.round(elapsedMillis / 60_000.0)
            return minutes.coerceAtLeast(1)
        }
    }
}
