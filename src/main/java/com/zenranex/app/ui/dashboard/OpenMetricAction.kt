package com.zenranex.app.ui.dashboard

/** Нажатие на плитку: открывает её показатель. */
internal class OpenMetricAction(
    private val onOpenMetric: (WidgetData) -> Unit,
    private val data: WidgetData,
) : () -> Unit {
    override fun invoke() = onOpenMetric(data)
}
