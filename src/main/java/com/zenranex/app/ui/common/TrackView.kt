package com.zenranex.app.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.zenranex.app.domain.activity.Track
import com.zenranex.app.domain.activity.TrackPoint

/**
 * Трек без подложки: маршрут, вписанный в квадрат ([Track.project]), с точками старта и финиша.
 * Меньше двух различных точек — пустой квадрат.
 */
@Composable
fun TrackView(
    points: List<TrackPoint>,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val projected = remember(points) { Track.project(points) }
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        if (projected.isEmpty()) return@Canvas
        // An inset keeps the line and the end dots inside the square.
        val inset = 12.dp.toPx()
        val side = size.minDimension - 2 * inset
        fun at(p: Pair<Float, Float>) = Offset(inset + p.first * side, inset + p.second * side)

        val path = Path()
        projected.forEachIndexed { index, p ->
            val o = at(p)
            if (index == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
        }
        drawPath(path, color, style = Stroke(width = 4f, cap = StrokeCap.Round, join = StrokeJoin.Round))

        // Start and finish as on the map: a coloured dot in a white ring, the finish larger.
        val start = at(projected.first())
        drawCircle(Color.White, radius = 7f, center = start)
        drawCircle(color, radius = 5f, center = start)
        val end = at(projected.last())
        drawCircle(Color.White, radius = 9f, center = end)
        drawCircle(color, radius = 7f, center = end)
    }
}
