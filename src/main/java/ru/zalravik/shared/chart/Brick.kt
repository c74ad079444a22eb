package ru.zalravik.shared.chart

/** Кирпичик плитки. */
data class Brick(
    val category: Int,
    val amount: Double,
)
