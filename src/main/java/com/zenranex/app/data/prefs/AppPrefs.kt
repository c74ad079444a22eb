package com.zenranex.app.data.prefs

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.zalravik.shared.DoseSlot

/** Небольшие настройки приложения (не данные о здоровье). */
class AppPrefs(context: Context) {
    private val sp = context.getSharedPreferences("zenranex_prefs", Context.MODE_PRIVATE)

    /** Очередь id записей, оценка которых ещё не выбрана. */
    private val _pendingActivityRatings = MutableStateFlow(readPendingRatings())

    /** Первая запись в очереди оценок, или 0. */
    val pendingActivityRatingId: StateFlow<Long> =
        MutableStateFlow(_pendingActivityRatings.value.firstOrNull() ?: 0L)

    /** Все записи, которым ещё нужна оценка, в порядке дозаписи. */
    val pendingActivityRatings = _pendingActivityRatings.asStateFlow()

    var lastPetId: Long
        get() = sp.getLong(KEY_LAST_PET, 0L)
        set(value) = sp.edit().putLong(KEY_LAST_PET, value).apply()

    var lastReminderRun: String?
        get() = sp.getString(KEY_LAST_REMINDER_RUN, null)
        set(value) = sp.edit().putString(KEY_LAST_REMINDER_RUN, value).apply()

    /** Дописывает id в очередь оценок, сохраняя прежние записи. */
    fun enqueueActivityRatings(ids: List<Long>) {
        val current = _pendingActivityRatings.value
        // Zero is dropped because pendingActivityRatingId uses 0 for an empty queue.
        writePendingRatings(current + ids.filter { it != 0L })
    }

    /** Удаляет только одну решённую оценку, не затирая остальные. */
    fun dropPendingActivityRating(id: Long) {
        writePendingRatings(_pendingActivityRatings.value.filterNot { it == id })
    }

    private fun writePendingRatings(ids: List<Long>) {
        // distinct keeps the first occurrence. Enqueueing an id already present does not move it
        // to the back.
        val unique = ids.distinct()
        // An empty queue is stored as "". It reads back as empty, because the single blank piece
        // fails to parse.
        sp.edit().putString(KEY_PENDING_ACTIVITY_RATING, unique.joinToString(",")).apply()
        // pendingActivityRatingId is created as a MutableStateFlow, so the cast below succeeds. It
        // is refreshed together with the list so both agree.
        _pendingActivityRatings.value = unique
        (pendingActivityRatingId as MutableStateFlow<Long>).value = unique.firstOrNull() ?: 0L
    }

    private fun readPendingRatings(): List<Long> {
        val stored = runCatching { sp.getString(KEY_PENDING_ACTIVITY_RATING, null) }.getOrNull()
        // A comma-separated list. Blanks, non-numbers and zeros are dropped: "12, 0,abc,7" gives
        // [12, 7].
        if (stored != null) return stored.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it != 0L }
        // The older format kept a single Long under the same key. In that case getString throws,
        // runCatching turns it into null, and this reads the Long instead.
        val old = runCatching { sp.getLong(KEY_PENDING_ACTIVITY_RATING, 0L) }.getOrDefault(0L)
        return if (old == 0L) emptyList() else listOf(old)
    }

    /** Когда владелец в последний раз был в приложении. */
    var lastOpenedAt: Long
        get() = sp.getLong(KEY_LAST_OPENED, 0L)
        set(value) = sp.edit().putLong(KEY_LAST_OPENED, value).apply()

    /** Тихое напоминание включено (по умолчанию да). */
    var quietReminderEnabled: Boolean
        get() = sp.getBoolean(KEY_QUIET_ON, true)
        set(value) = sp.edit().putBoolean(KEY_QUIET_ON, value).apply()

    /** Время последнего тихого напоминания. */
    var lastQuietReminderAt: Long
        get() = sp.getLong(KEY_QUIET_AT, 0L)
        set(value) = sp.edit().putLong(KEY_QUIET_AT, value).apply()

    /** Разовая инструкция по дыханию: флаг "прочитано". */
    var breathInstructionSeen: Boolean
        get() = sp.getBoolean(KEY_BREATH_INSTRUCTION, false)
        set(value) = sp.edit().putBoolean(KEY_BREATH_INSTRUCTION, value).apply()

    /** Когда в последний раз ходили на сервер проверить обновление - троттлинг. */
    var lastUpdateCheckAt: Long
        get() = sp.getLong(KEY_UPDATE_CHECKED, 0L)
        set(value) = sp.edit().putLong(KEY_UPDATE_CHECKED, value).apply()

    /**
     * Последний увиденный релиз (компактный JSON) - актуальность баннера переживает
     * холодный старт, а не ждёт сети каждый запуск.
     */
    var knownRelease: String?
        get() = sp.getString(KEY_UPDATE_KNOWN, null)
        set(value) = sp.edit().apply {
            // Null removes the key, so the getter returns null rather than a stale value.
            if (value == null) remove(KEY_UPDATE_KNOWN) else putString(KEY_UPDATE_KNOWN, value)
        }.apply()

    /** versionCode, чей баннер закрыт "Не сейчас". */
    var dismissedUpdateCode: Int
        get() = sp.getInt(KEY_UPDATE_DISMISSED, 0)
        set(value) = sp.edit().putInt(KEY_UPDATE_DISMISSED, value).apply()

    // Старые часы приёмов - только для однократного переноса.
    val legacySlotsConfigured: Boolean
        get() = sp.getBoolean(KEY_SLOTS_CONFIGURED, false)

    fun legacySlotTimes(): Map<DoseSlot, LocalTime> = DoseSlot.entries.mapNotNull { slot ->
        val stored = sp.getString(keyForSlot(slot), null) ?: return@mapNotNull null
        // Unparseable times are skipped, and that slot is left out of the map.
        val time = runCatching { LocalTime.parse(stored) }.getOrNull() ?: return@mapNotNull null
        slot to time
    }.toMap()

    fun clearLegacySlots() {
        sp.edit().apply {
            DoseSlot.entries.forEach { remove(keyForSlot(it)) }
            // Once this key is removed, legacySlotsConfigured reads false.
            remove(KEY_SLOTS_CONFIGURED)
        }.apply()
    }

    /**
     * The key comes from the enum name, so renaming an entry loses its stored time.
     */
    private fun keyForSlot(slot: DoseSlot) = "slot_time_${slot.name}"

    private companion object {
        const val KEY_LAST_PET = "last_pet_id"
        const val KEY_LAST_REMINDER_RUN = "last_reminder_run"
        const val KEY_SLOTS_CONFIGURED = "med_slots_configured"
        /**
         * Older installs may still hold a Long here; readPendingRatings accepts both forms.
         */
        const val KEY_PENDING_ACTIVITY_RATING = "pending_activity_rating"
        const val KEY_LAST_OPENED = "last_opened_at"
        const val KEY_QUIET_ON = "quiet_reminder_on"
        const val KEY_QUIET_AT = "quiet_reminder_at"
        const val KEY_BREATH_INSTRUCTION = "breath_instruction_seen"
        const val KEY_UPDATE_CHECKED = "update_checked_at"
        const val KEY_UPDATE_KNOWN = "update_known_release"
        const val KEY_UPDATE_DISMISSED = "update_dismissed_code"
    }
}
