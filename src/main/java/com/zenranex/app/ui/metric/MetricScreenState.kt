package com.zenranex.app.ui.metric

import com.zenranex.app.data.entity.Attachment
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.periods
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartSeries
import ru.zalravik.shared.chart.ChartWindow
import ru.zalravik.shared.chart.MetricStats

/**
 * Defaults form an empty MONTH screen: window is built from the same ChartRange.MONTH as range, at
 * 0. Keep both in step when changing either. Stats start as nulls and 0, and collections start
 * empty.
 */
data class MetricScreenState(
    val range: ChartRange = ChartRange.MONTH,
    val window: ChartWindow = periods.window(ChartRange.MONTH, 0),
    /** The series for the plotted window. */
    val series: List<ChartSeries> = emptyList(),
    /** Additional series, keyed by their MetricType. */
    val companionSeries: Map<MetricType, List<ChartSeries>> = emptyMap(),
    val stats: MetricStats = MetricStats(null, null, null, null, null, 0),
    /** Records in the window. */
    val records: List<HealthRecord> = emptyList(),
    /** True when records exist outside the window. */
    val hasRecordsOutsideWindow: Boolean = false,
    /** Attachments of the window's records, keyed by record id. */
    val attachments: Map<Long, List<Attachment>> = emptyMap(),
    /** Today's assessment value, or null when there is none. */
    val todayAssessment: Int? = null,
)
