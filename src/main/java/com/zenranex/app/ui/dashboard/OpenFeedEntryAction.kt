package com.zenranex.app.ui.dashboard

import ru.zalravik.shared.MetricType

/** Нажатие на строку ленты: запись открывает свой показатель, обработка — экран обработок. */
internal class OpenFeedEntryAction(
    private val entry: FeedEntry,
    private val onOpenMetric: (MetricType) -> Unit,
    private val onOpenTreatments: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        entry.metric?.let(onOpenMetric) ?: onOpenTreatments()
    }
}
