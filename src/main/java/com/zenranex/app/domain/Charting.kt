/*
 * Turns health records into flat chart samples keyed by local date in the system time zone, then
 * hands them to the shared chart code for series, stats, bucketing and formatting. Every date
 * conversion here goes through zone(), so all helpers agree on day boundaries.
 */
package com.zenranex.app.domain

import com.zenranex.app.data.entity.HealthRecord
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.Bucket
import ru.zalravik.shared.chart.ChartData
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartSample
import ru.zalravik.shared.chart.ChartSeries
import ru.zalravik.shared.chart.ChartWindow
import ru.zalravik.shared.chart.MetricStats
import ru.zalravik.shared.chart.Periods

/**
 * Обёртка над общим [ChartData]: разбирает сущность [HealthRecord] на
 * плоские [ChartSample], а дальше всё делегируется в shared-слой.
 */
object Charting {
    /**
     * Read on every call rather than cached, so a change of the system default zone affects later
     * conversions.
     */
    fun zone(): ZoneId = ZoneId.systemDefault()

    fun toLocalDate(timestamp: Long): LocalDate =
        Instant.ofEpochMilli(timestamp).atZone(zone()).toLocalDate()

    /** Unix-миллисекунды начала дня [date]. */
    fun startOfDayMillis(date: LocalDate): Long =
        date.atStartOfDay(zone()).toInstant().toEpochMilli()

    /** Unix-миллисекунды последней миллисекунды дня [date]. */
    fun endOfDayMillis(date: LocalDate): Long =
        date.plusDays(1).atStartOfDay(zone()).toInstant().toEpochMilli() - 1

    /**
     * The time of day is dropped, so two records from the same local day get equal dates.
     */
    private fun asSample(record: HealthRecord) = ChartSample(
        date = toLocalDate(record.timestamp),
        value1 = record.value1,
        value2 = record.value2,
        value3 = record.value3,
    )

    fun samples(records: List<HealthRecord>): List<ChartSample> = records.map(::asSample)

    fun buildSeries(
        metric: MetricType,
        records: List<HealthRecord>,
        range: ChartRange,
        window: ChartWindow,
    ): List<ChartSeries> =
        ChartData.series(metric, samples(records), range, window)

    /**
     * Samples are sorted by timestamp before stats are computed, whereas buildSeries passes
     * records in their given order.
     */
    fun stats(metric: MetricType, records: List<HealthRecord>, window: ChartWindow): MetricStats =
        ChartData.stats(metric, samples(records.sortedBy { it.timestamp }), window)

    /**
     * Both window ends are inclusive, so a record dated exactly window.to is kept.
     */
    fun recordsIn(records: List<HealthRecord>, window: ChartWindow): List<HealthRecord> =
        records.filter { toLocalDate(it.timestamp) in window.from..window.to }

    fun bucketStart(date: LocalDate, bucket: Bucket): LocalDate =
        ChartData.bucketStart(date, bucket)

    fun format(value: Double?, decimals: Int): String?
            = ChartData.format(value, decimals)

    /**
     * The end date is exclusive and the result is negative when b precedes a; for example, from
     * the 1st to the 3rd gives 2.
     */
    fun daysBetween(a: LocalDate, b: LocalDate): Long = ChronoUnit.DAYS.between(a, b)
}

/**
 * Java callers reach this through the file facade, as ChartingKt.getPeriods().
 */
val periods: Periods = Periods
