package com.zenranex.app.domain.chart

import java.time.LocalDate

/**
 * Отрезок дат, который закрывает одну колонку графика.
 *
 * Записи внутри отрезка сводятся в одну колонку.
 */
data class BucketSpan(val start: LocalDate, val end: LocalDate)
