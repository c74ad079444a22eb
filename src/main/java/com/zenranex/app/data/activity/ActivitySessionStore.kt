/*
 * Keeps the single in-progress activity in memory as a StateFlow and mirrors it to disk so it
 * survives a process restart. Each mutator builds a new ActiveSession, persists it, then publishes
 * it. Per-pet state, kind, start time and speed limit go to SharedPreferences through write. Track
 * points go to a CSV file that append extends one line at a time. read rebuilds both parts at
 * construction. The mutators are synchronized on the store.
 */
package com.zenranex.app.data.activity

import android.content.Context
import android.content.SharedPreferences
import com.zenranex.app.domain.activity.ActivityKind
import com.zenranex.app.domain.activity.Track
import com.zenranex.app.domain.activity.TrackPoint
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进行中活动存储。
 * 标量（宠物与分项、项目、起点时间、限速）进 SharedPreferences；
 * 轨迹点追加到 filesDir/activity/current.csv。
 */
class ActivitySessionStore(
    private val context: Context
) {
    private val sp = context.getSharedPreferences("zenranex_activity", Context.MODE_PRIVATE)
    /**
     * read runs at construction, so a session left by an earlier process is restored; it yields
     * null when no kind key is stored, as after clear.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<ActiveSession?> = _state.asStateFlow()
    val current: ActiveSession? get() = _state.value

    /** 发起一场行程，带上所有参与者（去重），并清掉上一场的轨迹文件。 */
    @Synchronized
    fun start(
        petIds: List<Long>,
        kind: ActivityKind,
        startedAt: Long = System.currentTimeMillis(),
        maxSpeedMps: Double = Track.MAX_SPEED_MPS
    ): ActiveSession {
        // Deleting first means the new session never reloads the previous session's points.
        pointsFile().delete()
        // Duplicate ids collapse, so ids 3, 3, 5 give two participants.
        val session = ActiveSession(petIds.distinct().map { Participant(it) }, kind, startedAt, maxSpeedMps = maxSpeedMps)
        write(session)
        _state.value = session
        return session
    }

    /** 宠物结束了——她的分项在这一刻冻结，其他宠物接着走。返回仍有人走着。 */
    @Synchronized
    fun leave(petId: Long, at: Long = System.currentTimeMillis()): Boolean {
        val session = _state.value ?: return false
        // settled runs before leftAt is set, so an open pause is folded into pausedMillis. A pet
        // that has already left is untouched, which makes a repeated leave a no-op.
        val next = session.copy(pets = session.pets.map { p ->
            if (p.petId == petId && p.leftAt == null) p.settled(at).copy(leftAt = at) else p
        })
        write(next)
        _state.value = next
        return next.active.isNotEmpty()
    }

    /** 暂停时记下时刻；继续时把这段暂停累计进 pausedMillis。 */
    @Synchronized
    fun setPaused(petId: Long, paused: Boolean, at: Long = System.currentTimeMillis()) {
        val session = _state.value ?: return
        val next = session.copy(pets = session.pets.map { p ->
            if (p.petId == petId && p.leftAt == null) when {
                // Pausing an already paused pet keeps its original pausedAt. Resuming a pet that
                // is not paused leaves it unchanged, because settled returns this.
                paused && !p.paused -> p.copy(pausedAt = at)
                !paused -> p.settled(at)
                else -> p
            } else p
        })
        write(next)
        _state.value = next
    }

    @Synchronized
    fun append(point: TrackPoint): Boolean {
        val session = _state.value ?: return false
        // Points rejected by Track.accept against the last kept point and the session limit are
        // neither written nor kept.
        if (!Track.accept(session.points.lastOrNull(), point, session.maxSpeedMps)) return false
        val file = pointsFile()
        file.parentFile?.mkdirs()
        // Field order timestamp,lat,lon,accuracy must match readPoints.
        file.appendText("${point.timestamp},${point.lat},${point.lon},${point.accuracy}\n")
        // Preferences are not rewritten here, because points live only in the file.
        _state.value = session.copy(points = session.points + point)
        return true
    }

    @Synchronized
    fun clear() {
        pointsFile().delete()
        // clear wipes every key, including the single-pet key.
        sp.edit().clear().apply()
        _state.value = null
    }

    private fun write(session: ActiveSession) {
        // Each pet is encoded as id:leftAt:pausedAt:pausedMillis, with nulls left empty. For
        // example, pet 7 that left at 5000 with 1200 ms paused becomes "7:5000::1200".
        sp.edit()
            .putString(KEY_PETS, session.pets.joinToString(",") { p ->
                "${p.petId}:${p.leftAt ?: ""}:${p.pausedAt ?: ""}:${p.pausedMillis}"
            })
            .putString(KEY_KIND, session.kind.key)
            .putLong(KEY_STARTED, session.startedAt)
            .putFloat(KEY_MAX_SPEED, session.maxSpeedMps.toFloat())
            .apply()
    }

    private fun read(): ActiveSession? {
        val kind = ActivityKind.fromKey(sp.getString(KEY_KIND, null)) ?: return null
        // A missing start time reads as 0.
        val startedAt = sp.getLong(KEY_STARTED, 0)
        // The limit is stored as a float, so the value read back can differ slightly from the
        // double passed to start. When the limit is absent it defaults to 8.0.
        return ActiveSession(readPets(), kind, startedAt, readPoints(), sp.getFloat(KEY_MAX_SPEED, 8.0f).toDouble())
    }

    private fun readPets(): List<Participant> {
        val raw = sp.getString(KEY_PETS, null)
        if (raw.isNullOrBlank()) {
            // When pet_ids is absent, the single pet_id key is used, and 0 there means no pets.
            val legacy = sp.getLong(KEY_PET, 0)
            return if (legacy == 0L) emptyList() else listOf(Participant(legacy))
        }
        return raw.split(',').mapNotNull { part ->
            val f = part.split(':')
            // Entries without a parseable id are dropped. Missing or unparseable later fields
            // become null, or 0 for pausedMillis.
            val id = f.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            Participant(
                petId = id,
                leftAt = f.getOrNull(1)?.toLongOrNull(),
                pausedAt = f.getOrNull(2)?.toLongOrNull(),
                pausedMillis = f.getOrNull(3)?.toLongOrNull() ?: 0L
            )
        }
    }

    private fun readPoints(): List<TrackPoint> {
        val file = pointsFile()
        if (!file.exists()) return emptyList()
        return file.readLines().mapNotNull { line ->
            val f = line.split(',')
            // Lines with fewer than three fields or with bad numbers are skipped. Missing accuracy
            // becomes 0.
            if (f.size < 3) return@mapNotNull null
            TrackPoint(
                timestamp = f[0].toLongOrNull() ?: return@mapNotNull null,
                lat = f[1].toDoubleOrNull() ?: return@mapNotNull null,
                lon = f[2].toDoubleOrNull() ?: return@mapNotNull null,
                accuracy = f.getOrNull(3)?.toFloatOrNull() ?: 0f
            )
        }
    }

    private fun pointsFile() = File(File(context.filesDir, "activity"), "current.csv")

    private companion object {
        const val KEY_PET = "pet_id"
        const val KEY_PETS = "pet_ids"
        const val KEY_KIND = "kind"
        const val KEY_STARTED = "started_at"
        const val KEY_MAX_SPEED = "max_speed"
    }
}
