package com.zenranex.app.ui.common

import java.time.LocalDate

/** Сводка списка событий. */
data class EventSummary(
    val total: Int,
    /** Сколько событий содержат вне-нормы значения. */
    val deviations: Int,
    /** Название метрики с самым заметным отклонением. */
    val worstLabel: String?,
    /** Самая свежая дата события. Null — если даты нет. */
    val lastDate: LocalDate?,
    /** Название события с этой даты. */
    val lastLabel: String?,
)
