package com.zenranex.app.data.repo

import com.zenranex.app.data.dao.SlotTimeDao
import com.zenranex.app.data.entity.SlotTime
import com.zenranex.app.data.prefs.AppPrefs
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.zalravik.shared.DoseSlot

/**
 * Времена суток приёмов.
 *
 * Для каждого слота отдаётся время: слоты без сохранённой строки получают
 * время по умолчанию ([DoseSlot.defaultHour], ровно в час).
 */
class SlotTimes(
  private val dao: SlotTimeDao,
  private val prefs: AppPrefs,
) {

  data class Schedule(
    val times: Map<DoseSlot, LocalTime> = emptyMap(),
    /** Есть ли хоть одна сохранённая строка расписания. */
    val configured: Boolean = false,
  )

  /** Расписание вместе с признаком того, что оно настроено. */
  val schedule: Flow<Schedule> = dao.observe()
    .map { rows -> Schedule(toMap(rows), configured = rows.isNotEmpty()) }

  suspend fun all(): Map<DoseSlot, LocalTime> = toMap(dao.all())

  /** Сохранить время одного слота. */
  suspend fun set(slot: DoseSlot, at: LocalTime) {
    dao.put(listOf(SlotTime(slot, at)))
  }

  /** Раскладка от утра: остальные слоты — сдвиг +6/+12/+14 часов. */
  suspend fun configureFromMorning(morning: LocalTime) {
    // plusHours wraps past midnight: morning 07:30 gives 13:30, 19:30 and 21:30, while morning
    // 11:00 puts night at 01:00.
    fun shifted(h: Int) = morning.plusHours(h.toLong())
    dao.put(
      listOf(
        SlotTime(DoseSlot.MORNING, morning),
        SlotTime(DoseSlot.MIDDAY, shifted(6)),
        SlotTime(DoseSlot.EVENING, shifted(12)),
        SlotTime(DoseSlot.NIGHT, shifted(14)),
      ),
    )
  }

  /**
   * Перенос из SharedPreferences (старый формат). Если в Room уже есть строки,
   * ничего не делается; иначе старые времена переносятся, а старые настройки
   * очищаются.
   */
  suspend fun migrateFromPrefs() {
    // Any Room row, even one saved through set, blocks the legacy import.
    if (dao.count() > 0) return
    if (!prefs.legacySlotsConfigured) return
    val legacy = prefs.legacySlotTimes().map { (slot, at) -> SlotTime(slot, at) }
    dao.put(legacy)
    // Cleared only after put returns, so a failed write keeps the old settings for another
    // attempt.
    prefs.clearLegacySlots()
  }

  /**
   * Every slot gets a time; a slot without a row falls back to defaultHour:00, and among duplicate
   * rows the first wins.
   */
  private fun toMap(rows: List<SlotTime>): Map<DoseSlot, LocalTime> =
    DoseSlot.entries.associateWith { slot ->
      rows.find { it.slot == slot }?.at ?: LocalTime.of(slot.defaultHour, 0)
    }
}
