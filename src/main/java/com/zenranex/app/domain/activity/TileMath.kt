package com.zenranex.app.domain.activity

import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.tan

/**
 * Математика слиппи-карт. Чистая: никакого Context, никакой сети — только цифры.
 */
object TileMath {

    /**
     * For example, a 4×4 grid of 256 px tiles gives a map of 1024×1024 px.
     */
    const val MAX_TILES = 16
    const val TILE_SIZE = 256
    const val MIN_ZOOM = 3
    const val MAX_ZOOM = 17

    /**
     * Longitude -180 maps to 0 and +180 maps to 2^z. For example, longitude 0 at z 1 gives 1.0.
     */
    fun xOf(lon: Double, z: Int): Double =
        (lon + 180.0) / 360.0 * (1 shl z)

    /**
     * This is the Mercator projection, where north gives a smaller y. Latitude 0 lands at n/2.
     */
    fun yOf(lat: Double, z: Int): Double {
        val n = 1 shl z
        return (1.0 - asinh(tan(lat * PI / 180.0)) / PI) / 2.0 * n
    }

    /**
     * Метров в пикселе на широте маршрута на этом зуме.
     */
    fun metresPerPixel(lat: Double, z: Int): Double =
        156_543.03392 * cos(lat * PI / 180.0) / 2.0.pow(z)

    /**
     * Наибольший зум, на котором весь маршрут лезет в [maxTiles] плиток — и его сетка.
     * null — если точек нет или маршрут не влез ни на одном зуме.
     */
    fun gridFor(points: List<TrackPoint>, maxTiles: Int = MAX_TILES): TileGrid? {
        if (points.isEmpty()) return null
        val minLat = points.minOf { it.lat };  val maxLat = points.maxOf { it.lat }
        val minLon = points.minOf { it.lon };  val maxLon = points.maxOf { it.lon }

        // The scan runs from the most detailed zoom down, so the first grid that fits has the
        // largest zoom.
        for (z in MAX_ZOOM downTo MIN_ZOOM) {
            val grid = TileGrid(
                z = z,
                minX = floor(xOf(minLon, z)).toInt(),
                minY = floor(yOf(maxLat, z)).toInt(),   // север — меньше y
                maxX = floor(xOf(maxLon, z)).toInt(),
                maxY = floor(yOf(minLat, z)).toInt(),
            )
            if (grid.count <= maxTiles) return grid
        }
        return null
    }

    /** Сторона готовой карты в пикселях. */
    fun pixelWidth(grid: TileGrid): Int = grid.columns * TILE_SIZE
    fun pixelHeight(grid: TileGrid): Int = grid.rows * TILE_SIZE

    /**
     * Где точка лежит на карте, в пикселях от левого верхнего угла сетки.
     */
    fun pixelIn(grid: TileGrid, point: TrackPoint): Pair<Float, Float> {
        // These are fractional tile units measured from the grid's top-left tile. Route points
        // used for the grid fall inside pixelWidth × pixelHeight.
        val x = xOf(point.lon, grid.z) - grid.minX
        val y = yOf(point.lat, grid.z) - grid.minY
        return (x * TILE_SIZE).toFloat() to (y * TILE_SIZE).toFloat()
    }

    /** Сервер плиток OSM. */
    const val OSM_SERVER = "https://tile.openstreetmap.org"

    /**
     * URL плитки на [server] (по умолчанию OSM).
     */
    fun url(tile: Tile, server: String = OSM_SERVER): String =
        "$server/${tile.z}/${tile.x}/${tile.y}.png"

    private fun ln2(v: Double): Double = kotlin.math.ln(v) / kotlin.math.ln(2.0)
}
