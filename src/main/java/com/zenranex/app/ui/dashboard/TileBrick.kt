package com.zenranex.app.ui.dashboard

/**
 * Один кирпич суточной плитки: уровень [level] и высота [height].
 */
data class TileBrick(val level: Int, val height: Double)
