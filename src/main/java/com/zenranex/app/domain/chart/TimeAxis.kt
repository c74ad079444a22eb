package com.zenranex.app.domain.chart

import ru.zalravik.shared.chart.TimeAxis

/**
 * Общая ось времени, доступная из пакета графиков.
 */
val timeAxis: TimeAxis = TimeAxis
