package com.zenranex.app.domain.chart

/**
 * Колонка полосы: сводка по одной корзине.
 *
 * @param level самый тяжелый уровень в корзине, или null, если значений
 *   не было.
 */
data class StripCell(
    val span: BucketSpan,
    val level: Int?,
    val severity: Int,
)
