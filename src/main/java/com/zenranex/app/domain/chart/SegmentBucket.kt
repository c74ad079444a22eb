package com.zenranex.app.domain.chart

/**
 * Один отрезок стопки: все кирпичи, попавшие на его даты.
 *
 * @property flagged true, когда в отрезке встретилась хоть одна запись
 *   с поднятым признаком flagOf.
 */
data class SegmentBucket(
    val span: BucketSpan,
    val bricks: List<Brick>,
    val flagged: Boolean = false,
) {
    /** Суммы по категориям. */
    val segments: Map<Int, Double>
        get() = bricks
            .groupBy { it.category }
            .mapValues { (_, list) -> list.sumOf { it.amount } }

    /** Сумма всех кирпичей. */
    val total: Double
        get() = bricks.sumOf { it.amount }
}
