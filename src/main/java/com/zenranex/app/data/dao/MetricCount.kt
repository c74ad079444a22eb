/*
 * Pairs one MetricType value with an Int held in cnt.
 */
package com.zenranex.app.data.dao

import ru.zalravik.shared.MetricType

data class MetricCount(val metric: MetricType, val cnt: Int)
