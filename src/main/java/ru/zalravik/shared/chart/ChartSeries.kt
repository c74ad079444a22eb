package ru.zalravik.shared.chart

/** одна линия графика: подпись, цвет линии, точки и номер слота. */
data class ChartSeries(
    val label: String,
    val colorArgb: Long,
    val points: List<ChartPoint>,
    val slot: Int = 0,
)
