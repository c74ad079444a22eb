/*
 * One feed row; author and metric stay null unless given, as for treatments.
 */
package com.zenranex.app.ui.dashboard

import ru.zalravik.shared.MetricType

data class FeedEntry(
    val id: String,
    val title: String,
    val summary: String,
    val time: String,
    val author: String? = null,
    val metric: MetricType? = null
)
