package com.zenranex.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenranex.app.domain.activity.ActivityBucket
import com.zenranex.app.domain.activity.ActivityChart
import com.zenranex.app.domain.chart.BucketSpan

import ru.zalravik.shared.chart.ChartRange

/**
 * Activity charts built on the shared [BarChart] component; they differ only in the bar
 * quantity and colour.
 */

/**
 * Distance by period, one bar per bucket in a single [color]. Small totals are shown in metres
 * with no decimals, otherwise in kilometres with two decimals.
 */
@Composable
fun DistanceBars(
    buckets: List<ActivityBucket>,
    color: Color,
    range: ChartRange,
    modifier: Modifier = Modifier,
) {
    val metres = ActivityChart.distanceInMetres(buckets)
    // The unit is chosen once for the whole list, so every bar shares it. In metres, 0.35 km
    // becomes 350 and is shown with 0 decimals.
    val valueOf = { b: ActivityBucket -> if (metres) b.distanceKm * 1000 else b.distanceKm }
    Column(modifier = modifier) {
        ChartTitle(if (metres) "Расстояние, м" else "Расстояние, км")
        BarChart(
            spans = buckets.map { BucketSpan(it.start, it.end) },
            columns = buckets.map { b -> BarColumn(listOf(valueOf(b) to color)) },
            decimals = if (metres) 0 else 2,
            range = range,
        )
    }
}

/**
 * Time by period, stacked per intensity level (0 … 5). Only levels with positive minutes get a
 * segment, so a bucket without a level breakdown draws no segments.
 */
@Composable
fun DurationBars(
    buckets: List<ActivityBucket>,
    range: ChartRange,
    modifier: Modifier = Modifier,
) {
    // This yields levels 0 to 5 in ascending order. Each column's segments follow it, with level 0
    // first.
    val levels = listOf(0) + (1..5)
    Column(modifier = modifier) {
        ChartTitle("Время, мин")
        BarChart(
            spans = buckets.map { BucketSpan(it.start, it.end) },
            columns = buckets.map { b ->
                BarColumn(
                    levels.mapNotNull { level ->
                        val m = b.minutesByIntensity[level]
                        // Missing, zero or negative minutes add no segment, so a bucket with no
                        // breakdown gives an empty column.
                        if (m != null && m > 0.0) m to intensityColor(level) else null
                    },
                )
            },
            decimals = 0,
            range = range,
        )
        // Legend only for the levels that actually appear.
        val present = ActivityChart.levelsPresent(buckets)
        // The spacer sits inside this check, so a chart with no levels has no gap below it.
        if (present.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            ChartKey(present.map { ActivityChart.levelLabel(it) to intensityColor(it) })
        }
    }
}
