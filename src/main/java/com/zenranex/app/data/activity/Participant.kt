/*
 * Tracks one pet's own clock within a shared session. Its time runs from the session start to
 * leftAt or now, minus finished pauses in pausedMillis and any open pause.
 */
package com.zenranex.app.data.activity

/** 行程里的一只宠物——各算各的分项。 */
data class Participant(
    val petId: Long,
    val leftAt: Long? = null,
    val pausedAt: Long? = null,
    val pausedMillis: Long = 0L
) {
    val paused: Boolean get() = pausedAt != null

    fun elapsedMillis(startedAt: Long, now: Long): Long {
        val end = leftAt ?: now
        // With startedAt 0, now 10000, pausedMillis 2000 and pausedAt 7000, the result is 10000 -
        // (2000 + 3000) = 5000.
        return (end - startedAt - (pausedMillis + (pausedAt?.let { (end - it).coerceAtLeast(0L) } ?: 0L)))
            .coerceAtLeast(0L)
    }

    /**
     * Closes an open pause by adding its length up to at.
     */
    fun settled(at: Long): Participant =
        if (pausedAt == null) this
        else copy(pausedAt = null, pausedMillis = pausedMillis + (at - pausedAt).coerceAtLeast(0L))
}
