package com.zenranex.app.domain.chart

/** Один кирпич стопки: его [category] и доля [amount]. */
data class Brick(val category: Int, val amount: Double)
