package ru.zalravik.shared.chart

import java.time.LocalDate
import ru.zalravik.shared.CategoryColors
import ru.zalravik.shared.DailyAssessment
import ru.zalravik.shared.MetricType

/**
 * Разбивка столбцов графика на кирпичики по категориям записей.
 *
 * Чистый слой (не Android): строит только разбивку, а рисованием занимается платформа.
 */
object Segments {

    /** Категория кирпичика, когда в записи нет значения поля категории. */
    const val UNSPECIFIED = 0

    /**
     * Как раскладывать метрику по кирпичикам.
     *
     * @property category слот поля категории; null — все кирпичики одной категории.
     * @property amount слот поля количества; null — запись даёт [amountWhenEmpty].
     * @property amountWhenEmpty величина кирпичика, когда поля количества нет или оно не заполнено.
     * @property alarming значение категории, при котором ячейка помечается тревожной.
     */
    data class Plan(
        val category: Int?,
        val amount: Int?,
        val amountWhenEmpty: Double,
        val alarming: Int? = null,
        /**
         * Слот поля, которое через [unitOf] переводит количество записи в единицы счёта;
         * null — множитель не нужен.
         */
        val weightBy: Int? = null,
        /**
         * Кирпичик записи делится на столько равных частей, сколько случаев указано в поле
         * количества.
         */
        val countsCases: Boolean = false,
    )

    /** Справочник разбивки по метрике; null — метрика не раскладывается. */
    fun planFor(metric: MetricType): Plan? = when (metric) {
        MetricType.ACTIVITY -> Plan(category = 3, amount = 1, amountWhenEmpty = 0.0)
        MetricType.VOMIT -> Plan(category = 1, amount = 3, amountWhenEmpty = 1.0, alarming = CategoryColors.VOMIT_BLOOD, countsCases = true)
        MetricType.STOOL -> Plan(category = 1, amount = null, amountWhenEmpty = 1.0)
        MetricType.URINE -> Plan(category = 3, amount = 2, amountWhenEmpty = 1.0, weightBy = 1, countsCases = true)
        MetricType.SLEEP -> Plan(category = 2, amount = 1, amountWhenEmpty = 0.0)
        MetricType.FOOD -> Plan(category = 2, amount = 1, amountWhenEmpty = 0.0)
        MetricType.EXPENSE -> Plan(category = null, amount = 1, amountWhenEmpty = 0.0)
        else -> null
    }

    /** Вес единицы записи по её категории; меняется только у урины. */
    fun unitOf(metric: MetricType, category: Int): Double {
        if (metric != MetricType.URINE) return 1.0
        return when (category) {
            1 -> 0.25
            2 -> 0.5
            4 -> 2.0
            else -> 1.0
        }
    }

    /** Считает ли метрика случаи, а не объём. */
    fun countsEpisodes(metric: MetricType): Boolean = planFor(metric)?.let {
        // A weighted plan never counts episodes, even with countsCases; otherwise either flag or a
        // missing amount slot is enough.
        it.weightBy == null && (it.countsCases || it.amount == null)
    } ?: false

    /** Подписи шкалы поля категории; пусто, если категории нет. */
    fun labelsFor(metric: MetricType): List<String> = planFor(metric)?.let { plan ->
        val category = plan.category ?: return@let emptyList()
        metric.fields.firstOrNull { it.slot == category }?.scaleLabels
    }.orEmpty()

    /** Раскрашиваются ли кирпичики по цветам категорий. */
    fun coloredByCategory(metric: MetricType): Boolean {
        if (metric == MetricType.ACTIVITY) return true
        val category = planFor(metric)?.category ?: return false
        return CategoryColors.forField(metric, category, false).isNotEmpty()
    }

    /**
     * Оценка ячеек по записям без количества: для каждой ячейки — категория последней такой
     * записи.
     *
     * @return `начало ячейки → категория`; пусто, если метрика так не оценивается.
     */
    fun assessments(
        metric: MetricType,
        samples: List<ChartSample>,
        window: ChartWindow,
        range: ChartRange,
    ): Map<LocalDate, Int> {
        val plan = planFor(metric) ?: return emptyMap()
        val category = plan.category ?: return emptyMap()
        val amount = plan.amount ?: return emptyMap()
        // Needs both a category and an amount slot, and only metrics that DailyAssessment marks by
        // missing duration qualify.
        if (!DailyAssessment.markedByMissingDuration(metric)) return emptyMap()
        val result = HashMap<LocalDate, Int>()
        for (span in spans(window, range)) {
            val ofSpan = samples.filter { !it.date.isBefore(span.start) && !it.date.isAfter(span.end) }
            val fresh = ofSpan.filter { it.valueAt(amount) == null }
                .mapNotNull { it.valueAt(category)?.toInt() }
            // The last entry in the order of samples wins, so the result depends on how the caller
            // sorted them.
            if (fresh.isNotEmpty()) result[span.start] = fresh.last()
        }
        return result
    }

    /** Границы ячеек в порядке оси; последняя обрезается концом окна. */
    fun spans(window: ChartWindow, range: ChartRange): List<BucketSpan> {
        val step = daysPerBucket(range).toLong()
        return buildList {
            var start = window.from
            while (!start.isAfter(window.to)) {
                // For a 10-day window with step 7 this gives two spans: the first seven days, then
                // the last three, cut at window.to.
                val end = start.plusDays(step - 1)
                add(BucketSpan(start, minOf(end, window.to)))
                start = start.plusDays(step)
            }
        }
    }

    fun daysPerBucket(range: ChartRange): Int = when (range) {
        ChartRange.WEEK -> 1
        ChartRange.MONTH -> 1
        ChartRange.HALF_YEAR -> 7
        ChartRange.YEAR -> 14
    }

    /**
     * Кирпичики одной записи, значения полей которой отдаёт [valueAt]. При подсчёте случаев
     * кирпичик делится поровну на целое число случаев.
     */
    fun bricksOf(metric: MetricType, valueAt: (Int) -> Double?): List<Brick> {
        val brick = brickOf(metric, valueAt) ?: return emptyList()
        val plan = planFor(metric) ?: return listOf(brick)
        // Единица записи уже count-эквивалент — делить по кирпичикам нечего.
        if (!plan.countsCases) return listOf(brick)
        val value = plan.amount?.let(valueAt) ?: return listOf(brick)
        val n = value.toInt()
        // Splits only on a whole count of at least 2: amount 3.0 with value 3 becomes three bricks
        // of 1.0, while value 2.5 or 1 keeps one brick.
        return if (n >= 2 && n.toDouble() == value) {
            val each = brick.amount / n
            List(n) { Brick(brick.category, each) }
        } else listOf(brick)
    }

    /** Кирпичик одной записи; null, если его величина не положительна. */
    fun brickOf(metric: MetricType, valueAt: (Int) -> Double?): Brick? {
        val plan = planFor(metric) ?: return null
        // A missing value in the category slot gives UNSPECIFIED, but a plan with no category slot
        // always uses 1; fractional values are truncated.
        val category = plan.category?.let { valueAt(it)?.toInt() ?: UNSPECIFIED } ?: 1
        // With amountWhenEmpty 0.0, entries without an amount yield no brick, which is checked
        // below.
        val amount = plan.amount?.let(valueAt) ?: plan.amountWhenEmpty
        // A missing weight field reaches unitOf as 0 and so weighs 1.0; for URINE, amount 2 with
        // category 1 gives 0.5.
        val weighted = plan.weightBy?.let { unitOf(metric, valueAt(it)?.toInt() ?: 0) } ?: 1.0
        val scaled = amount * weighted
        return if (scaled <= 0.0) null else Brick(category, scaled)
    }

    /**
     * Разметка сегментов: [samples] раскладываются по ячейкам, у каждой — кирпичики по
     * типам и флаг «в ячейке есть запись тревожной категории».
     *
     * Метрика без справочника разбивки не раскладывается вовсе.
     */
    fun of(
        metric: MetricType,
        samples: List<ChartSample>,
        window: ChartWindow,
        range: ChartRange,
    ): List<SegmentBucket> {
        val plan = planFor(metric) ?: return emptyList()
        // Every span yields a bucket, even one without bricks, so the list lines up with the axis.
        return spans(window, range).map { span ->
            val ofSpan = samples.filter { !it.date.isBefore(span.start) && !it.date.isAfter(span.end) }
            val bricks = ofSpan.flatMap { bricksOf(metric) { slot -> it.valueAt(slot) } }
            // Counts every sample in the span, including ones that produced no brick.
            val flagged = plan.alarming != null &&
                ofSpan.any { sample -> plan.category?.let { sample.valueAt(it)?.toInt() } == plan.alarming }
            SegmentBucket(span, bricks, flagged)
        }
    }
}
