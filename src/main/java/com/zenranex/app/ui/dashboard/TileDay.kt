package com.zenranex.app.ui.dashboard

import java.time.LocalDate

/**
 * Один день на плитке: кирпичи и отметки дня.
 */
data class TileDay(val date: LocalDate, val bricks: List<TileBrick>, val marks: List<Int> = emptyList()) {
    /** Суммарная высота всех кирпичей дня. */
    val total: Double get() = bricks.sumOf { it.height }
}
