package com.zenranex.app.data.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zenranex.app.domain.activity.Tile
import com.zenranex.app.domain.activity.TileGrid
import com.zenranex.app.domain.activity.TileMath
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk cache for OpenStreetMap raster tiles. Tiles are saved by slippy
 * coordinates under the app's files directory and reused once present.
 */
class TileStore(private val context: Context) {

    /** Every requested tile already on disk, decoded. */
    fun cached(grid: TileGrid): Map<Tile, Bitmap> = grid.tiles.mapNotNull { tile ->
        val file = fileFor(tile)
        // Absent tiles are skipped, and a file that fails to decode (null or thrown) is left out
        // of the map too.
        if (!file.exists()) return@mapNotNull null
        runCatching { BitmapFactory.decodeFile(file.absolutePath) }
            .getOrNull()
            ?.let { tile to it }
    }.toMap()

    /** Whether the area is fully covered, so a download has nothing to do. */
    fun isComplete(grid: TileGrid): Boolean = grid.tiles.all { fileFor(it).exists() }

    /**
     * Download whatever is missing, one at a time. Failures are not thrown but
     * counted.
     *
     * @return the number of tiles that could not be fetched.
     */
    suspend fun download(grid: TileGrid, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Int =
        withContext(Dispatchers.IO) {
            // Missing tiles are chosen once up front, so progress counts only those. With 3 of 20
            // missing it reports 1/3, 2/3, 3/3.
            val missing = grid.tiles.filter { !fileFor(it).exists() }
            var failed = 0
            missing.forEachIndexed { index, tile ->
                if (!fetch(tile)) failed++
                onProgress(index + 1, missing.size)
            }
            failed
        }

    private fun fetch(tile: Tile): Boolean {
        val target = fileFor(tile)
        // The tiles directory may not exist yet on the first download.
        target.parentFile?.mkdirs()
        return runCatching {
            val connection = URL(TileMath.url(tile, server)).openConnection() as HttpURLConnection
            // Disconnects in every case, including the early return on a non-OK status.
            connection.use {
                setRequestProperty("User-Agent", USER_AGENT)
                connectTimeout = 15_000
                readTimeout = 20_000
                instanceFollowRedirects = true
                if (responseCode != HttpURLConnection.HTTP_OK) return@runCatching false
                // Write to a sibling first so an interrupted tile is never read back as a
                // half-written image.
                val temporary = File(target.parentFile, "${target.name}.part")
                inputStream.use { input -> temporary.outputStream().use(input::copyTo) }
                // Only a completed rename counts as success, since the target name is what
                // exists() checks.
                if (!temporary.renameTo(target)) return@runCatching false
            }
            true
        }.getOrDefault(false)
    }

    /**
     * Flat layout: zoom 5, x 3, y 7 becomes tiles/5_3_7.png.
     */
    private fun fileFor(tile: Tile): File = File(File(context.filesDir, "tiles"), "${tile.z}_${tile.x}_${tile.y}.png")

    /**
     * HttpURLConnection is not Closeable, so this stands in for use() by disconnecting in finally.
     */
    private inline fun <T> HttpURLConnection.use(block: HttpURLConnection.() -> T): T =
        try {
            block()
        } finally {
            disconnect()
        }

    companion object {
        /**
         * Where tiles come from: OpenStreetMap, unless the system property `zenranex.tiles` (e.g.
         * the stand-in tile server of stubs/ on 127.0.0.1) overrides it.
         */
        val server: String get() = System.getProperty("zenranex.tiles") ?: TileMath.OSM_SERVER

        /** Identifies the app to the tile servers. */
        val USER_AGENT = "ZenraNex/3.50.0 (Android; $CONTACT)"
        const val CONTACT = "https://zenranex.example"
        const val ATTRIBUTION = "© OpenStreetMap contributors"
    }
}
