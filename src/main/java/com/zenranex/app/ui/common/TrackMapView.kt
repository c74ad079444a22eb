package com.zenranex.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.zenranex.app.data.map.TileStore
import com.zenranex.app.domain.activity.Tile
import com.zenranex.app.domain.activity.TileGrid
import com.zenranex.app.domain.activity.TileMath
import com.zenranex.app.domain.activity.TrackPoint
import com.zenranex.app.ui.theme.accentOutline
import kotlinx.coroutines.launch

/**
 * The track drawn over OpenStreetMap tiles.
 *
 * Tiles and polyline are drawn on one Canvas, so the track always lines up with
 * the map underneath. "© OpenStreetMap contributors" is shown whenever the tiles are.
 *
 * Map <-> track coordinates: [TileMath]. Fetching tiles: [TileStore]. Fetching
 * happens only on an explicit tap; tiles already on disk are shown at once.
 */
@Composable
fun TrackMapView(
    points: List<TrackPoint>,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val store = remember { TileStore(context) }
    val grid = remember(points) { TileMath.gridFor(points) }
    // Downloads run in this composition-bound scope, so leaving the screen cancels them.
    val scope = rememberCoroutineScope()

    // Keyed on the grid, so a track that needs other tiles resets the map to Absent and drops
    // tiles and progress of the old grid, while new points inside the same tiles keep the map.
    var state by remember(grid) { mutableStateOf<MapState>(MapState.Absent) }

    // No coordinates — no map; fall back to the plain track view.
    if (grid == null) {
        TrackView(points, color, modifier)
        return
    }

    // The tiles are already on disk — show the map at once.
    LaunchedEffect(grid) {
        // Only a fully cached grid goes straight to Ready; a partial cache leaves the state
        // Absent, so the download button still shows.
        if (store.isComplete(grid)) {
            state = MapState.Ready(store.cached(grid).mapValues { it.value.asImageBitmap() })
        }
    }

    Column(modifier = modifier) {
        if (state is MapState.Ready) {
            // A delegated var cannot be smart-cast, hence the explicit cast after the check.
            MapCanvas(grid = grid, tiles = (state as MapState.Ready).tiles, track = points, color = color)
        } else {
            TrackView(points, color)
        }

        when (val current = state) {
            is MapState.Loading -> Caption("Загружаем карту: ${current.done} из ${current.total}")
            is MapState.Failed -> Caption(
                "Часть карты не загрузилась (${current.missing}). Дорожка показана без подложки.",
            )
            is MapState.Ready -> Caption("© OpenStreetMap contributors")

            // Only the Absent state offers the download button.
            MapState.Absent -> {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Set before the first download callback so the progress caption
                            // appears at once, with 0 done.
                            state = MapState.Loading(0, grid.count)
                            val missing = store.download(grid) { done, total -> state = MapState.Loading(done, total) }

                            // The cache is read again after the download, so tiles fetched earlier
                            // and tiles fetched now are drawn together.
                            val images = store.cached(grid).mapValues { it.value.asImageBitmap() }
                            state = when {
                                // Not a single fragment — there's no sense drawing an empty canvas.
                                images.isEmpty() -> MapState.Failed(grid.count)
                                // Even when some tiles arrived, any missing tile means Failed and
                                // the plain track view, never a map with holes.
                                missing > 0 -> MapState.Failed(missing)
                                else -> MapState.Ready(images)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.primary),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.accentOutline),
                ) {
                    Text("Загрузить карту", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                }
                Caption("Загрузит ${grid.count} фрагментов карты и сохранит их на телефоне.")
            }
        }
    }
}

@Composable
private fun MapCanvas(grid: TileGrid, tiles: Map<Tile, ImageBitmap>, track: List<TrackPoint>, color: Color) {
    val aspect = grid.columns.toFloat() / grid.rows
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // Same aspect ratio as the Box, so the canvas fills it exactly and the clip rounds the map
        // corners.
        Canvas(modifier = Modifier.fillMaxWidth().aspectRatio(aspect)) {
            // One world pixel maps onto this many canvas pixels.
            val scale = size.width / TileMath.pixelWidth(grid)
            // Tiles are 256 world pixels square; a scale of 1.5 gives 384-pixel tiles.
            val tilePx = 256 * scale

            // Offsets are rounded to whole pixels and each tile is drawn one pixel
            // larger, so no seams appear between neighbouring tiles.
            for ((tile, image) in tiles) {
                // With tilePx 383.6 the lefts truncate to 0, 383 and 767, and each tile is 384
                // wide, so neighbours overlap by at most a pixel.
                val left = ((tile.x - grid.minX) * tilePx).toInt()
                val top = ((tile.y - grid.minY) * tilePx).toInt()
                val size = tilePx.toInt() + 1
                drawImage(image = image, dstOffset = IntOffset(left, top), dstSize = IntSize(size, size))
            }

            val path = Path()
            track.forEachIndexed { index, point ->
                val (px, py) = TileMath.pixelIn(grid, point)
                val offset = Offset(px * scale, py * scale)
                if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
            }

            // A white halo under the coloured line keeps the track readable over the map.
            drawPath(
                path = path,
                color = Color.White.copy(alpha = 0.8f),
                style = Stroke(width = 7f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Drawn after the halo so the coloured line sits on top of it.
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )

            // Start and finish: a coloured dot in a white ring; the finish is larger.
            track.firstOrNull()?.let { start ->
                val (px, py) = TileMath.pixelIn(grid, start)
                val at = Offset(px * scale, py * scale)
                drawCircle(color = Color.White, radius = 7f, center = at)
                drawCircle(color = color, radius = 5f, center = at)
            }
            // Drawn after the start marker, so when the track ends where it began the larger
            // finish dot covers the start dot.
            track.lastOrNull()?.let { end ->
                val (px, py) = TileMath.pixelIn(grid, end)
                val at = Offset(px * scale, py * scale)
                drawCircle(color = Color.White, radius = 9f, center = at)
                drawCircle(color = color, radius = 7f, center = at)
            }
        }
    }
}

@Composable
private fun Caption(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 6.dp),
    )
}
