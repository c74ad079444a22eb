package com.zenranex.app.domain.activity

/** Плитка слиппи-карты: зум и номер столбца и строки. */
data class Tile(val z: Int, val x: Int, val y: Int)
