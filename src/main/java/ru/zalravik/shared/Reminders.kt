package ru.zalravik.shared

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Расчёт напоминаний о лечении: решаем «показывать или нет» и формируем текст.
 *
 * Правила:
 *  • по каждому типу лечения берётся последняя запись; прививка и внешний/внутренний
 *    антипаразитарный считаются независимо;
 *  • показываем, когда до следующего срока осталось ≤ лида:
 *      – прививка: 21 день;
 *      – ANTIPARASITIC_EXTERNAL и ANTIPARASITIC_INTERNAL: 7 дней.
 *    Просроченное (daysLeft отрицательный) тоже показываем;
 *  • PRE_VACCINATION_ANTIPARASITIC: если до прививки 0–21 день, а антипаразитарной обработки
 *    за последние 30 дней не было — напоминаем обработать за 10 дней до прививки.
 */
object Reminders {

    /** Напоминать о вакцинации за сколько дней до срока (+ «завтра» и «сегодня»). */
    const val VACCINATION_LEAD_DAYS = 21L

    /** За сколько дней до срока напоминать об антипаразитарной обработке. */
    const val ANTIPARASITIC_LEAD_DAYS = 7L

    private const val ANTIPARASITIC_FRESH_DAYS = 30L  // обработка новее этого срока — не напоминаем

    fun forPet(petId: Long, petName: String, treatments: List<TreatmentFact>, today: LocalDate = LocalDate.now()): List<Reminder> {
        val result = mutableListOf<Reminder>()
        // Every type gets a key. An absent type maps to null and is skipped below. For equal
        // dates, maxByOrNull keeps the first match in list order.
        val byType = TreatmentType.entries.associateWith { type -> treatments.filter { it.type == type }.maxByOrNull { it.date } }

        // Вакцинация
        byType[TreatmentType.VACCINATION]?.let { last ->
            val due = last.nextDue ?: return@let
            // Positive when due is in the future, 0 on the day itself, negative when overdue.
            val daysLeft = ChronoUnit.DAYS.between(today, due)
            if (daysLeft <= VACCINATION_LEAD_DAYS) {
                val severity = when {
                    daysLeft < 0 -> Severity.OVERDUE
                    daysLeft <= 7 -> Severity.WARN
                    else -> Severity.INFO
                }
                result += Reminder(
                    petId, petName, ReminderKind.VACCINATION_DUE, TreatmentType.VACCINATION, last.product,
                    due, daysLeft,
                    title = if (daysLeft < 0) "Вакцинация просрочена" else "Скоро вакцинация",
                    message = petName + ": " + when {
                        daysLeft < 0 -> "вакцинация была назначена ${formatDate(due)}, просрочка ${-daysLeft} ${dayWord(-daysLeft)}."
                        daysLeft == 0L -> "вакцинация сегодня."
                        daysLeft == 1L -> "вакцинация завтра."
                        else -> "вакцинация через $daysLeft ${dayWord(daysLeft)}, ${formatDate(due)}."
                    } + " Перед прививкой желательно провести антипаразитарную обработку." +
                        if (last.product.isNotBlank()) " Прошлая вакцина: ${last.product}." else "",
                    severity = severity,
                )

                // Pre-vacc: обработка ещё не делалась в пределах 30 дней
                val recentAntipar = treatments.any {
                    // Future-dated records give a negative gap, so they also count as recent. The
                    // 30-day bound is inclusive.
                    it.type.isAntiparasitic && ChronoUnit.DAYS.between(it.date, today) <= ANTIPARASITIC_FRESH_DAYS
                }
                // Only while vaccination is not yet overdue. An overdue vaccination gets no
                // pre-treatment reminder.
                if (!recentAntipar && daysLeft >= 0) {
                    val preDate = due.minusDays(10L)
                    val preTitle = "Нужна обработка перед прививкой"
                    val preMessage = "$petName: за 10–14 дней до вакцинации рекомендуется дать препарат от глистов. " +
                        "Свежей обработки в записях нет."
                    // daysLeft - 10 is negative once vaccination is under 10 days away. The
                    // reminder is still created, always with WARN.
                    result += Reminder(
                        petId, petName, ReminderKind.PRE_VACCINATION_ANTIPARASITIC, null, null,
                        preDate, daysLeft - 10,
                        title = preTitle, message = preMessage, severity = Severity.WARN,
                    )
                }
            }
        }

        // Антипаразитарные обработки — внешняя и внутренняя, каждая отдельно.
        for (type in listOf(TreatmentType.ANTIPARASITIC_EXTERNAL, TreatmentType.ANTIPARASITIC_INTERNAL)) {
            val last = byType[type] ?: continue
            val due = last.nextDue ?: continue
            val daysLeft = ChronoUnit.DAYS.between(today, due)
            if (daysLeft <= ANTIPARASITIC_LEAD_DAYS) {
                val severity = when {
                    daysLeft < 0 -> Severity.OVERDUE
                    // WARN only for today and tomorrow. Days 2–7 are INFO.
                    daysLeft <= 1 -> Severity.WARN
                    else -> Severity.INFO
                }
                result += Reminder(
                    petId, petName, ReminderKind.ANTIPARASITIC_DUE, type, last.product,
                    due, daysLeft,
                    title = if (daysLeft < 0) "Обработка просрочена" else "Пора закупить средство",
                    message = petName + ": ${type.short.lowercase()} — " + when {
                        daysLeft < 0 -> "срок вышел ${formatDate(due)}, просрочка ${-daysLeft} ${dayWord(-daysLeft)}."
                        daysLeft == 0L -> "обработка сегодня."
                        daysLeft == 1L -> "обработка завтра, средство уже должно быть под рукой."
                        else -> "обработка через $daysLeft ${dayWord(daysLeft)}, ${formatDate(due)}. Пора закупить средство."
                    } + if (last.product.isNotBlank()) " В прошлый раз: ${last.product}." else "",
                    severity = severity,
                )
            }
        }
        // Overdue items sort first. The sort is stable, so equal daysLeft keep insertion order:
        // vaccination, then pre-treatment, then antiparasitic.
        return result.sortedBy { it.daysLeft }
    }

    /** Должно ли напоминание показываться сегодня, исходя из [Reminder.daysLeft]. */
    fun shouldNotifyToday(reminder: Reminder): Boolean {
        val lead = when (reminder.kind) {
            ReminderKind.VACCINATION_DUE -> VACCINATION_LEAD_DAYS
            ReminderKind.ANTIPARASITIC_DUE -> ANTIPARASITIC_LEAD_DAYS
            // The pre-treatment daysLeft is the vaccination daysLeft minus 10. At the 21-day
            // vaccination lead it is 11, so 11 is the first day it can appear.
            ReminderKind.PRE_VACCINATION_ANTIPARASITIC -> 11L
        }
        // Overdue repeats every 7 days: -7 and -14 notify, -3 does not.
        val days = reminder.daysLeft
        // Показываем: за [lead] дней, накануне, в день срока
        // и просрочку — раз в неделю.
        return days == lead ||
            days == 1L ||
            days == 0L ||
            (days < 0 && (-days) % 7 == 0L)
    }

    /**
     * Zero-padded day and month, e.g. day 5 of month 3 gives "05.03." followed by the year.
     */
    fun formatDate(date: LocalDate) = "%02d.%02d.%d".format(date.dayOfMonth, date.monthValue, date.year)
    fun dayWord(n: Long) = when {
        // Russian plural rule: 1 and 21 give "день", 3 gives "дня", 11–14 and 25 give "дней".
        // Callers pass only non-negative values.
        n % 10 == 1L && n % 100 != 11L -> "день"
        n % 10 in 2..4 && (n % 100 !in 12..14) -> "дня"
        else -> "дней"
    }
}
