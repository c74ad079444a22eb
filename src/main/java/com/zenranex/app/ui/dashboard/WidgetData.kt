package com.zenranex.app.ui.dashboard

import java.time.LocalDate
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.ChartPoint

/**
 * Данные для настраиваемого графика дашборда.
 */
data class WidgetData(
    val metric: MetricType,
    val headline: String,
    val caption: String,
    val unit: String = "",
    val points: List<ChartPoint>,
    val days: List<LocalDate> = emptyList(),
    val hasData: Boolean,
    val week: List<TileDay> = emptyList(),
    val faces: List<String> = emptyList(),
)
