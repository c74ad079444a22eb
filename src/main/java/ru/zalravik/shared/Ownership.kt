/*
 * Holds the rules for handing over pet ownership: a fixed five-minute cooling pause, the remaining
 * pause clamped at zero, and a Russian phrase for that remainder with the noun form chosen by
 * plural.
 */
package ru.zalravik.shared

import java.time.Duration
import java.time.Instant

/**
 * Правила передачи статуса владельца питомца.
 */
object Ownership {
    /** Длительность паузы перед завершением передачи. */
    val COOLING: Duration = Duration.ofMinutes(5)

    /** Остаток паузы; ноль — она кончилась. */
    fun coolingLeft(completesAt: Instant, now: Instant): Duration {
        // This is negative once completesAt has passed, so the remainder is clamped to zero.
        val left = Duration.between(now, completesAt)
        return if (left.isNegative) Duration.ZERO else left
    }

    /** Остаток по-человечески. */
    fun leftText(left: Duration): String {
        // toMinutes truncates, so anything under one minute takes the first branch.
        val minutes = left.toMinutes()
        return when {
            minutes <= 0 -> "вот-вот"
            minutes < 60 -> "через $minutes ${plural(minutes, "минуту", "минуты", "минут")}"
            else -> {
                // Hours are truncated too, so 150 minutes reads as 2 hours.
                val hours = left.toHours()
                "через $hours ${plural(hours, "час", "часа", "часов")}"
            }
        }
    }

    const val NOTICE =
        "Передаётся только статус владельца в Мурметрике: кто ведёт " +
            "дневник, чей день считается днём питомца и кто может " +
            "удалить записи. К правам на само животное и к чему-либо " +
            "за пределами сервиса это отношения не имеет."

    /**
     * Numbers ending in 11 to 14 take the many form; otherwise the last digit decides, so 21 gives
     * one, 22 gives few and 25 gives many.
     */
    private fun plural(value: Long, one: String, few: String, many: String): String {
        val mod100 = value % 100
        if (mod100 in 11..14) return many
        return when (value % 10) {
            1L -> one
            2L, 3L, 4L -> few
            else -> many
        }
    }
}
