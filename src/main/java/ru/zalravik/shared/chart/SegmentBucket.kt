package ru.zalravik.shared.chart

/** Корзина: кирпичи [bricks] в пределах [span]; [flagged] — пометка корзины. */
data class SegmentBucket(val span: BucketSpan, val bricks: List<Brick>, val flagged: Boolean = false) {
    /**
     * Null-category bricks sum under a null key; recomputed on each access.
     */
    val segments: Map<Int?, Double> get() = bricks.groupBy { it.category }.mapValues { (_, b) -> b.sumOf { it.amount } }
    val total: Double get() = bricks.sumOf { it.amount }
}
