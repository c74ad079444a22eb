package com.zenranex.app.domain.activity

/** Прямоугольная сетка плиток, которой покрывают маршрут. */
data class TileGrid(
    val z: Int,
    val minX: Int,
    val minY: Int,
    val maxX: Int,
    val maxY: Int,
) {
    val columns: Int get() = maxX - minX + 1
    val rows: Int get() = maxY - minY + 1
    /**
     * Bounds are inclusive. For example, minX 3 and maxX 5 give 3 columns, and equal bounds give
     * one tile.
     */
    val count: Int get() = columns * rows

    /** Плитки по строкам сверху вниз, в каждой строке — слева направо. */
    val tiles: List<Tile> get() = (minY..maxY).flatMap { y ->
        (minX..maxX).map { x -> Tile(z, x, y) }
    }
}
