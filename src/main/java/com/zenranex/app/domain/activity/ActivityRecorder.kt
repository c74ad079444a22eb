package com.zenranex.app.domain.activity

import android.content.Context
import android.content.Intent
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.notify.ActivityNotifications
import com.zenranex.app.service.ActivityTrackingService
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/**
 * Запускает, завершает и отменяет сессию активности: поднимает и гасит
 * foreground-сервис трекинга и постоянное уведомление, сохраняет результат.
 */
object ActivityRecorder {

    /** Участники, пробывшие в сессии меньше минуты, не сохраняются. */
    const val MIN_SAVE_MILLIS = 60_000L

    /**
     * Запускает сессию для животных [petIds].
     *
     * Для вида с трекингом ([ActivityKind.tracksLocation]) поднимает сервис
     * трекинга, иначе показывает постоянное уведомление.
     *
     * [species] задаёт потолок скорости для трека.
     */
    fun start(
        context: Context,
        petIds: List<Long>,
        kind: ActivityKind,
        petName: String?,
        species: Species = Species.OTHER,
    ) {
        // The session is registered before the service starts or the notification is built from
        // it.
        val session = Graph.activitySessions.start(petIds, kind, maxSpeedMps = species.topSpeedMps)

        if (kind.tracksLocation) {
            // The service names the pet in its foreground notification.
            ActivityTrackingService.cachedPetName = petName
            val intent = Intent(context, ActivityTrackingService::class.java)
                .setAction(ActivityTrackingService.ACTION_START)
            // The service is started as a foreground service, so Android requires it to call
            // startForeground promptly.
            context.startForegroundService(intent)
        } else {
            ActivityNotifications.showOngoing(context, session, petName)
        }
    }

    /**
     * Завершает текущую сессию, если есть, сохраняя по записи на каждого
     * участника, пробывшего в ней не меньше [MIN_SAVE_MILLIS]. Гасит
     * уведомление и сервис трекинга и ставит сохранённые записи в очередь на
     * оценку интенсивности.
     *
     * Время считается по каждому участнику отдельно.
     *
     * @return id первой сохранённой записи или null.
     */
    suspend fun finish(context: Context, now: Long = System.currentTimeMillis()): Long? {
        val store = Graph.activitySessions
        val session = store.current ?: return null

        // The service and notification are stopped before any save. If a save throws, store.clear
        // is not reached and the session stays current.
        context.stopService(Intent(context, ActivityTrackingService::class.java))
        ActivityNotifications.hideOngoing(context)

        // Distance comes from the full point list, so simplification does not shorten it.
        val distance = Track.distanceMeters(session.points)
        // Трек прореживается и кодируется один раз на сессию: у всех участников
        // он общий.
        val reduced = Track.simplify(session.points)
        // Fewer than two points after thinning gives no track, and textValue stays null.
        val track = if (reduced.size >= 2) Track.encode(reduced) else null

        val savedIds = session.pets.mapNotNull { participant ->
            val durationMs = participant.elapsedMillis(session.startedAt, now)
            // A participant under a minute gets no record and no rating entry. If all are short,
            // an empty list is queued and null is returned.
            if (durationMs < MIN_SAVE_MILLIS) return@mapNotNull null

            // For example, 89 s gives 1.48 and rounds to 1 minute, while 90 s gives 1.5 and rounds
            // to 2.
            // Округляем до минут, не меньше одной.
            val minutes = (Math.round(durationMs / 60_000.0)).coerceAtLeast(1L)
            val saved = Graph.repository.saveRecord(
                HealthRecord(
                    petId = participant.petId,
                    metric = MetricType.ACTIVITY,
                    // Время начала сессии.
                    timestamp = session.startedAt,
                    // Длительность в минутах.
                    value1 = minutes.toDouble(),
                    // Дистанция в км и путь в `textValue` только у сессий с трекингом.
                    value2 = if (session.kind.tracksLocation && distance > 0) distance / 1000.0 else null,
                    value3 = null,
                    textValue = if (session.kind.tracksLocation) track else null,
                    // Заметка: название вида активности.
                    note = session.kind.title,
                )
            )
            // Order follows session.pets, so the returned id belongs to the first participant that
            // qualified.
            participant.petId to saved
        }

        // Сохранённые записи ждут оценки интенсивности.
        Graph.prefs.enqueueActivityRatings(savedIds.map { it.second })

        store.clear()
        return savedIds.firstOrNull()?.second
    }

    /**
     * Выводит животное [petId] из сессии без трекинга. Если сессия после этого
     * не продолжается, она завершается.
     *
     * @return продолжается ли сессия.
     */
    suspend fun leave(context: Context, petId: Long, now: Long = System.currentTimeMillis()): Boolean {
        val session = Graph.activitySessions.current ?: return false
        // A tracked session cannot lose a single participant. It returns false and leaves the
        // session unchanged.
        if (session.kind.tracksLocation) {
            return false
        }

        if (Graph.activitySessions.leave(petId, now)) return true
        // When the store reports that no one remains, the whole session is finished with the same
        // now.
        finish(context, now)
        return false
    }

    /**
     * Ставит участника на паузу или снимает с неё; только для сессий без
     * трекинга.
     */
    fun setPaused(petId: Long, paused: Boolean, now: Long = System.currentTimeMillis()) {
        val session = Graph.activitySessions.current ?: return
        if (session.kind.tracksLocation) return
        Graph.activitySessions.setPaused(petId, paused, now)
    }

    /** Отменяет текущую сессию без сохранения. */
    fun cancel(context: Context) {
        context.stopService(Intent(context, ActivityTrackingService::class.java))
        ActivityNotifications.hideOngoing(context)
        // The session is cleared after the service stops, and nothing is written to the
        // repository.
        Graph.activitySessions.clear()
    }
}
