package com.zenranex.app.domain

import ru.zalravik.shared.Reminder

/**
 * Единая схема идентификаторов алертов.
 *
 * id собирается из содержимого, а не случайно, поэтому при пересчёте
 * он остаётся прежним.
 */
object Alerts {
    /** id дозировочного алерта — стабилен между пересчётами. */
    fun idOf(reminder: Reminder): String =
        "reminder:${reminder.kind}:${reminder.treatmentType ?: "-"}:${reminder.severity}"

    /** id алерта по уровню опасности. */
    fun alarmId(level: String) = "alarm:$level"

    /** Ключ хранения алерта для конкретного питомца. */
    fun storageKey(petId: Long, id: String) = "$petId|$id"
}
