package ru.zalravik.shared.chart

import java.time.LocalDate

/**
 * Курс приёма лекарства — срез для строки таймлайна.
 * [to] = null → курс открыт, [cancelledAt] не-null → отменён (принимали до отмены).
 * [takenCount] — число принятых доз в пределах курса.
 */
data class Course(
    val name: String,
    val from: LocalDate,
    val to: LocalDate?,
    val doseText: String,
    val critical: Boolean = false,
    val takenCount: Int = 0,
    val cancelledAt: LocalDate? = null,
)
