/*
 * Pairs a session participant with its pet's name and photo hash, reading timing and pause state
 * from that participant.
 */
package com.zenranex.app.ui.activity

import com.zenranex.app.data.activity.Participant

data class SessionPet(val petId: Long, val name: String, val photoHash: String?, val part: Participant) {
    val leftAt get() = part.leftAt
    val paused get() = part.paused
    fun elapsedMillis(startedAt: Long, now: Long) = part.elapsedMillis(startedAt, now)
}
