package com.zenranex.app.data.alerts

import android.content.Context
import com.zenranex.app.domain.Alerts
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Какие напоминания хозяин уже отметил как «не актуально».
 *
 * Хранится в SharedPreferences: локально, переживает перезапуск приложения.
 */
class AlertDismissals(context: Context) {

    private val sp = context.getSharedPreferences("zenranex_alerts", Context.MODE_PRIVATE)

    /**
     * Read from disk once, at construction. Later changes to the same preferences made outside
     * this class are not picked up. A missing key gives an empty set.
     */
    private val _dismissed = MutableStateFlow(
        sp.getStringSet(KEY, emptySet()).orEmpty(),
    )
    val dismissed: StateFlow<Set<String>> = _dismissed.asStateFlow()

    fun isDismissed(petId: Long, id: String): Boolean =
        Alerts.storageKey(petId, id) in _dismissed.value

    fun dismiss(petId: Long, id: String) = update { it + Alerts.storageKey(petId, id) }

    /** Возвращает напоминание на место. */
    fun restore(petId: Long, id: String) = update { it - Alerts.storageKey(petId, id) }

    /**
     * Оставляет пометки только у тех напоминаний, которые ещё действуют.
     *
     * @param namespace пространство ключей: пометки из других пространств не трогаются.
     */
    fun retainOnly(petId: Long, namespace: String, activeIds: Set<String>) {
        // Only keys starting with this prefix are filtered; dismissals for other pets or
        // namespaces pass through untouched.
        val prefix = "$petId|$namespace"
        val keep = activeIds.mapTo(HashSet()) { Alerts.storageKey(petId, it) }
        update { current ->
            current.filterTo(HashSet()) { !it.startsWith(prefix) || it in keep }
        }
    }

    private fun update(transform: (Set<String>) -> Set<String>) {
        val next = transform(_dismissed.value)
        // Неизменённое состояние не пишем.
        if (next == _dismissed.value) return
        // apply() writes in the background, so collectors of dismissed see the new set before it
        // reaches disk.
        sp.edit().putStringSet(KEY, next).apply()
        _dismissed.value = next
    }

    private companion object {
        const val KEY = "dismissed"
    }
}
