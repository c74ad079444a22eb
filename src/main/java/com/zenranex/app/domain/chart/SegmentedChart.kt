package com.zenranex.app.domain.chart

import com.zenranex.app.data.entity.HealthRecord

import ru.zalravik.shared.MetricField
import ru.zalravik.shared.ScaleTone
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.ChartWindow

/**
 * Сборка данных для стопочного графика и полосы.
 *
 * Категорию и объем записи задает вызывающий код через функции, поэтому
 * одна функция обслуживает любой сегментный график.
 */
object SegmentedChart {

    /**
     * Полоса: по одной ячейке на корзину, в ячейке самый тяжелый уровень.
     */
    fun strip(
        records: List<HealthRecord>,
        window: ChartWindow,
        range: ChartRange,
        field: MetricField,
    ): List<StripCell> = Buckets.spans(window, range).map { span ->
        val levels = Buckets.recordsIn(records, span)
            .mapNotNull { it.valueAt(field.slot) }
            .map { it.toInt() }
        // Берется уровень с наибольшей тяжестью; при равной тяжести первый.
        val worst = levels.maxByOrNull { severity(field, it) }
        // An empty span gets level null and severity 0, the same severity as a reading with none.
        StripCell(span, worst, worst?.let { severity(field, it) } ?: 0)
    }

    /**
     * Тяжесть уровня от 0 до 2.
     */
    fun severity(field: MetricField, level: Int): Int =
        if (field.normalValue != null) field.deviation(level.toDouble()).coerceAtMost(2)
        else when (field.tone) {
            // Used only when normalValue is null. Levels not listed fall to else and get the top
            // severity, 2.
            ScaleTone.BETTER_HIGHER -> when (level) {
                0, 1, 2 -> 2
                3 -> 1
                4, 5 -> 0
                else -> 2
            }
            ScaleTone.WORSE_HIGHER -> when (level) {
                3 -> 1
                4, 5 -> 2
                0, 1, 2 -> 0
                else -> 2
            }
            // With neither normalValue nor tone, every level has severity 0, so maxByOrNull keeps
            // the first level.
            null -> 0
        }

    /**
     * Ключ категории для записей без категории.
     */
    const val UNSPECIFIED = 0

    /**
     * Собирает колонки стопки.
     *
     * @param categoryOf номер категории записи; [UNSPECIFIED], если ее нет
     * @param amountOf размер доли записи; доли не больше нуля пропускаются
     * @param flagOf признак отметки колонки; по умолчанию его нет
     */
    fun segmented(
        records: List<HealthRecord>,
        window: ChartWindow,
        range: ChartRange,
        categoryOf: (HealthRecord) -> Int,
        amountOf: (HealthRecord) -> Double,
        flagOf: (HealthRecord) -> Boolean = { false },
    ): List<SegmentBucket> = Buckets.spans(window, range).map { span ->
        val inBucket = Buckets.recordsIn(records, span)
        // A span with no records still gives a bucket with no bricks and total 0, so columns stay
        // one per span.
        SegmentBucket(
            span = span,
            bricks = inBucket
                .mapNotNull {
                    val amount = amountOf(it)
                    // Zero, negative and NaN amounts are dropped, since NaN > 0.0 is false. Those
                    // records still count toward flagged.
                    if (amount > 0.0) Brick(categoryOf(it), amount) else null
                },
            flagged = inBucket.any(flagOf),
        )
    }

    /** Все категории, встретившиеся в истории, в порядке их номеров. */
    fun categoriesPresent(buckets: List<SegmentBucket>): List<Int> =
        buckets
            .flatMap { it.segments.entries }
            .filter { it.value > 0.0 }
            .map { it.key }
            .distinct()
            .sorted()

    /**
     * Подпись категории: подпись шкалы по номеру, а если ее нет, сам номер.
     */
    fun label(field: MetricField, key: Int): String =
        if (key == UNSPECIFIED) "Не указано"
        else field.scaleLabels.getOrNull(key - 1) ?: key.toString()
}
