/*
 * Defines the Room row for a pet and turns its birth date into a Russian age phrase. ageText
 * measures the calendar period up to the given day and picks the largest non-zero unit. It passes
 * each count through plural to choose the noun form.
 */
package com.zenranex.app.data.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate
import java.time.Period

import ru.zalravik.shared.Species

/**
 * Питомец.
 */
@Entity(tableName = "pets", indices = [Index(value = ["uuid"], unique = true)])
data class Pet(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,                        // имя (обязательное)
    val species: Species = Species.DOG,
    val breed: String? = null,               // порода (необязательно)
    val sex: Sex = Sex.UNKNOWN,
    val birthDate: LocalDate? = null,
    val photoHash: String? = null,
    val deleteRequestedAt: Long? = null,
    /** true — я владелец; false — карта открыта по чужому приглашению. */
    val owner: Boolean = true,
    val sharedBy: String? = null,
    val note: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    @Embedded
    val sync: SyncMeta = SyncMeta(),
) {

    /** Возраст текстом: от года — «N лет M мес.»; null, если дата рождения неизвестна или в будущем. */
    fun ageText(today: LocalDate = LocalDate.now()): String? {
        val birth = birthDate ?: return null
        if (birth.isAfter(today)) return null
        // Period splits the span into years, then months, then days, so the text shows at most two
        // units, and days only under a month.
        val period = Period.between(birth, today)
        // A birth date equal to today is zero in every unit and ends in the else branch as «0
        // дней».
        return when {
            period.years > 0 -> buildString {
                append(period.years).append(' ').append(plural(period.years, "год", "года", "лет"))
                // Zero months are skipped, so exactly three years reads «3 года».
                if (period.months > 0) append(' ').append(period.months).append(" мес.")
            }
            period.months > 0 -> "${period.months} " + plural(period.months, "месяц", "месяца", "месяцев")
            else -> "${period.days} " + plural(period.days, "день", "дня", "дней")
        }
    }

    private fun plural(n: Int, one: String, few: String, many: String): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            // 21 gives mod10 1 and mod100 21, so «год»; 11 is excluded and falls to the many form.
            mod10 == 1 && mod100 != 11 -> one
            // 12–14 end in 2–4 yet take the many form: 22 gives «года», 12 gives «лет».
            mod10 in 2..4 && (mod100 !in 12..14) -> few
            else -> many
        }
    }
}
