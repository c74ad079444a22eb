@file:JvmName("ChartingKt")

package com.zenranex.app.domain

import ru.zalravik.shared.chart.Periods

/**
 * With the JvmName, Java callers reach this as ChartingKt.getPeriods().
 */
val periods: Periods = Periods
