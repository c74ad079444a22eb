/*
 * Holds one in-progress activity as an immutable value that ActivitySessionStore replaces on every
 * change. Distance and the still-walking participants are recomputed from points and pets on each
 * read.
 */
package com.zenranex.app.data.activity

import com.zenranex.app.domain.activity.ActivityKind
import com.zenranex.app.domain.activity.Track
import com.zenranex.app.domain.activity.TrackPoint

/**
 * 进行中的活动：谁、正在做什么、起点何时、走过哪些轨迹点。
 * 一次可带多只宠物。
 */
data class ActiveSession(
    val pets: List<Participant>,
    val kind: ActivityKind,
    val startedAt: Long,
    val points: List<TrackPoint> = emptyList(),
    val maxSpeedMps: Double = Track.MAX_SPEED_MPS
) {
    /** 自 startedAt 起的时长，不小于 0。 */
    fun elapsedMillis(now: Long = System.currentTimeMillis()): Long =
        (now - startedAt).coerceAtLeast(0L)

    val distanceMeters: Double get() = Track.distanceMeters(points)

    /** 尚未离开的参与者。 */
    val active: List<Participant> get() = pets.filter { it.leftAt == null }
    /**
     * True only when exactly one pet was started, and stays true even after that pet leaves.
     */
    val single: Boolean get() = pets.size == 1
}
