/*
 * Draws the chart area of a metric screen from a MetricScreenState, picking a chart style per
 * MetricType and reading the state's records, series, window and range. Most category metrics go
 * through SegmentedChart.segmented with per-metric lambdas that turn each HealthRecord into a
 * category, an amount and sometimes a flag, then into Bars and Legend; both receive the same
 * colour function, so bars and key agree. Scale metrics go through SegmentedChart.strip into
 * DayStrip or ScaleDots. Pulse and pressure pair per-bucket whiskers with a pulse line from the
 * companion series. Each chart shows NoData when nothing in the period has a value, and bucket
 * lists are remembered until records, window or range change.
 */
package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.activity.ActivityChart
import com.zenranex.app.domain.chart.BucketSpan
import com.zenranex.app.domain.chart.Buckets
import com.zenranex.app.domain.chart.SegmentBucket
import com.zenranex.app.domain.chart.SegmentedChart
import com.zenranex.app.domain.chart.StripCell
import com.zenranex.app.domain.references
import com.zenranex.app.ui.common.BarColumn
import com.zenranex.app.ui.common.Whisker
import com.zenranex.app.ui.common.WhiskerSeries
import com.zenranex.app.ui.common.BarChart
import com.zenranex.app.ui.common.ChartKey
import com.zenranex.app.ui.common.ChartTitle
import com.zenranex.app.ui.common.DayStrip
import com.zenranex.app.ui.common.DistanceBars
import com.zenranex.app.ui.common.DurationBars
import com.zenranex.app.ui.common.WhiskerChart
import com.zenranex.app.ui.common.MetricLineChart
import com.zenranex.app.ui.common.ScaleDots
import com.zenranex.app.ui.common.accent
import com.zenranex.app.ui.common.categoryColor
import com.zenranex.app.ui.common.emptyCellColor
import com.zenranex.app.ui.common.severityColor
import com.zenranex.app.ui.common.unspecifiedColor
import com.zenranex.app.ui.common.urineMannerColor

import ru.zalravik.shared.MetricFaces
import ru.zalravik.shared.MetricField
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.NormalRange
import ru.zalravik.shared.Species
import ru.zalravik.shared.chart.ChartRange
import ru.zalravik.shared.chart.Segments

// Категория «подозрение на кровь».
private const val BLOOD = 7

/**
 * График метрики на экране метрики. Это [MetricChartSection]: она смотрит в [MetricType]
 * и выбирает вид графика под данные.
 *
 *  вид | метрики | виджет из [com.zenranex.app.ui.common]
 *  линия с коридором нормы | численные метрики | [MetricLineChart]
 *  столбики расстояния и длительности | активность | [DistanceBars], [DurationBars]
 *  планки давления и линия пульса | пульс и давление | [WhiskerChart], [MetricLineChart]
 *  столбики | моча: высота — объём, цвет — как прошло | [BarChart]
 *  столбики | стул: высота — сколько раз, цвет — какой | [BarChart]
 *  столбики | рвота: цвет — категория, подозрение на кровь помечается | [BarChart]
 *  столбики | сон: высота — часы, цвет — качество | [BarChart]
 *  столбики | питание: высота — граммы, цвет — аппетит; без граммов — полоса аппетита | [BarChart]
 *  столбики | расходы | [BarChart]
 *  точки по шкале | настроение | [ScaleDots]
 *  полоса по шкале | симптомы, вода | [DayStrip] с ключом цветов
 *  без графика | визиты к ветеринару, документы | — (секция не рисует ничего)
 */
@Composable
fun MetricChartSection(
    metric: MetricType,
    species: Species,
    state: MetricScreenState,
    modifier: Modifier = Modifier,
) {
    // The Column wraps every branch, so the caller's modifier is applied even when a branch draws
    // nothing.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when (metric) {
            // These branches emit no children, so the Column stays empty; hasChart lets callers
            // skip the section for the same two types.
            MetricType.VET_VISIT, MetricType.DOCUMENT -> {}
            MetricType.ACTIVITY -> ActivityCharts(state, metric)
            MetricType.PULSE_BP -> PulseAndPressure(state, species)
            MetricType.URINE -> UrineChart(state)
            MetricType.VOMIT -> VomitChart(state)
            MetricType.SLEEP -> SleepChart(state)
            MetricType.FOOD -> FoodChart(state)
            MetricType.EXPENSE -> ExpenseChart(state, metric)
            MetricType.STOOL -> StoolChart(state)
            MetricType.MOOD -> MoodChart(state)
            // Every type not listed above, numeric metrics included, falls through to the
            // line-and-corridor chart.
            MetricType.SYMPTOM, MetricType.WATER -> ScaleStrip(metric, state)
            else -> LineWithCorridor(metric, species, state)
        }
    }
}

/** У визитов и документов графика нет. */
fun MetricType.hasChart(): Boolean = this != MetricType.VET_VISIT && this != MetricType.DOCUMENT

@Composable
private fun ActivityCharts(state: MetricScreenState, type: MetricType) {
    // Keyed on records, window and range, so the activity buckets are rebuilt only when one of
    // them changes, not on every recomposition.
    val buckets = remember(state.records, state.window, state.range) { ActivityChart.build(state.records, state.window, state.range) }
    // The chart appears only if at least one bucket is non-empty; a period of all-empty buckets
    // shows the no-data message instead.
    if (buckets.any { !it.isEmpty }) {
        // Distance bars are optional and come with their spacer only when the buckets carry
        // distance, while duration bars are always drawn once data exists.
        if (ActivityChart.hasDistance(buckets)) {
            DistanceBars(buckets, type.accent(), state.range)
            Spacer(Modifier.height(18.dp))
        }
        DurationBars(buckets, state.range)
    } else NoData()
}

/** Численные метрики линией поверх коридора нормы. */
@Composable
private fun LineWithCorridor(type: MetricType, species: Species, state: MetricScreenState) {
    // NoData returns Unit, so this draws the message and leaves the function in one step.
    if (state.series.isEmpty()) return NoData()
    // Decimal places come from the type's primary field, and the corridor is the species reference
    // range from references.rangeOf.
    MetricLineChart(state.series, decimals = type.decimalsFor(type.primaryField), from = state.window.from, to = state.window.to, range = references.rangeOf(type, species), period = state.range)
    // Подпись нормы — только когда ряд один.
    if (state.series.size == 1) references.of(type, species)?.let { Spacer(Modifier.height(8.dp)); Caption(it) }
}

/**
 * Пульс и давление: давление планками по интервалам окна, пульс — обычной линией под ними.
 */
@Composable
private fun PulseAndPressure(state: MetricScreenState, species: Species) {
    // Fixed to PULSE_BP whatever type the section was called with, because slots 2 and 3 and the
    // companion pulse series below belong to it.
    val type = MetricType.PULSE_BP
    // Spans depend only on window and range, so records are not a key; the whiskers below are
    // recomputed on each recomposition.
    val buckets = remember(state.window, state.range) { Buckets.spans(state.window, state.range) }
    val accent = type.accent()
    // Норма у каждой колонки своя: верхнее давление судят по верхнему, нижнее — по нижнему.
    val normalSys = references.rangeFor(type, 2, species)
    // The slot numbers passed here must match the getters on the next two lines: slot 2 pairs with
    // value2 and slot 3 with value3.
    val normalDia = references.rangeFor(type, 3, species)
    val sys = state.pulseAndPressureWhiskers(buckets, accent, normalSys) { it.value2 }
    val dia = state.pulseAndPressureWhiskers(buckets, accent, normalDia) { it.value3 }

    // sys + dia joins both lists, so one measured bucket in either series is enough to draw the
    // pressure block.
    if ((sys + dia).any { it != null }) {
        ChartTitle("Давление, мм рт. ст.")
        WhiskerChart(
            buckets,
            listOf(WhiskerSeries("Верхнее", sys), WhiskerSeries("Нижнее", dia)),
            0,
            state.range,
        )
        Spacer(Modifier.height(10.dp))
        // The severity key is tied to the upper norm; without it the upper whiskers use the accent
        // colour and the key would describe nothing.
        if (normalSys != null) {
            ChartKey(
                listOf("В норме" to severityColor(0), "Выше или ниже" to severityColor(1), "Заметно за пределами" to severityColor(2)),
            )
            Spacer(Modifier.height(6.dp))
        }
        Caption("Верхняя полоска — верхнее давление, нижняя — нижнее. Полоска идёт от наименьшего измерения к наибольшему, точка на ней — среднее: день, когда давление подскочило и его сбили слишком низко, по одному среднему выглядел бы спокойным.")
        references.of(type, species)?.let { Caption(it) }
        Spacer(Modifier.height(18.dp))
    }

    // A missing PULSE entry becomes an empty list, which takes the same path as a present but
    // empty one.
    val pulse = state.companionSeries[MetricType.PULSE].orEmpty()
    // The return runs either way: with no pulse, NoData appears only if pressure was also absent,
    // otherwise the pressure block stands alone.
    if (pulse.isEmpty()) { if ((sys + dia).none { it != null }) NoData(); return }
    ChartTitle("Пульс, уд/мин")
    MetricLineChart(pulse, decimals = 0, from = state.window.from, to = state.window.to, range = references.rangeOf(MetricType.PULSE, species), period = state.range)
    references.of(MetricType.PULSE, species)?.let { Spacer(Modifier.height(8.dp)); Caption(it) }
}

/**
 * Одна планка на каждый интервал из [buckets]: от наименьшего измерения внутри интервала
 * до наибольшего, а точка на ней — среднее. Интервал без измерений — null.
 */
@Composable
private fun MetricScreenState.pulseAndPressureWhiskers(
    buckets: List<BucketSpan>,
    accent: Color,
    normalRange: NormalRange?,
    slot: (HealthRecord) -> Double?,
): List<Whisker?> = buckets.map { bucket ->
    val values = Buckets.recordsIn(records, bucket).mapNotNull(slot)
    // For values 150, 110 and 130 the whisker spans 110 to 150 with its dot at 130, and severity
    // is judged from the min and max, not from the average.
    if (values.isEmpty()) null
    else Whisker(
        values.min(),
        values.max(),
        values.average(),
        normalRange?.let { severityColor(it.severityOf(values.min(), values.max())) } ?: accent,
    )
}

@Composable
private fun UrineChart(state: MetricScreenState) {
    // The slot 3 field supplies the legend labels, and categoryOf below reads value3, so
    // categories and labels come from the same slot.
    val kind = MetricType.URINE.fields.first { it.slot == 3 }
    val buckets = remember(state.records, state.window, state.range) {
        // A record without value2 counts as one unit, scaled by Segments.unitOf for its value1
        // kind; with value2 = 2 and a unit of 0.25 the brick is 0.5 high.
        SegmentedChart.segmented(
            state.records, state.window, state.range,
            categoryOf = { it.value3?.toInt() ?: 0 },
            amountOf = { (it.value2 ?: 1.0) * Segments.unitOf(MetricType.URINE, it.value1?.toInt() ?: 0) },
        )
    }
    // The chart shows if any bucket total is non-zero; buckets at zero still take their place on
    // the axis.
    if (buckets.any { it.total != 0.0 }) {
        ChartTitle("Моча: высота — объём, цвет — как прошло")
        Bars(buckets, state.range, colorOf = { urineMannerColor(it) })
        Legend(buckets, kind) { urineMannerColor(it) }
        Caption("Обычный поход — единица высоты, капля — четверть, много — вдвое.")
    } else NoData()
}

/**
 * Настроение — точками по шкале на каждый день, а не столбиками.
 */
@Composable
private fun MoodChart(state: MetricScreenState) {
    // One field gives both the strip levels and the number of scale steps handed to ScaleDots.
    val kind = MetricType.MOOD.fields.first { it.slot == 1 }
    val strip = remember(state.records, state.window, state.range, kind) {
        SegmentedChart.strip(state.records, state.window, state.range, kind)
    }
    // Dots appear only if some day holds a level; days with none stay null inside the strip.
    if (strip.any { it.level != null }) {
        ScaleDots(strip, MetricFaces.MOOD, kind.scaleLabels.size, MetricType.MOOD.accent())
    } else NoData()
}

@Composable
private fun StoolChart(state: MetricScreenState) {
    // Category is value1 on the slot 1 field, and a missing value1 falls to category 0, which
    // scaleColor draws in the unspecified colour.
    val kind = MetricType.STOOL.fields.first { it.slot == 1 }
    val buckets = remember(state.records, state.window, state.range) {
        SegmentedChart.segmented(
            state.records, state.window, state.range,
            categoryOf = { it.value1?.toInt() ?: 0 },
            amountOf = { 1.0 },
        )
    }
    // Each record adds 1.0, so a bucket's total is its count of records.
    if (buckets.any { it.total != 0.0 }) {
        ChartTitle("Стул: высота — сколько раз, цвет — какой")
        // Whether zero-height buckets are labelled is decided by Segments.countsEpisodes for this
        // type.
        Bars(buckets, state.range, showZeros = Segments.countsEpisodes(MetricType.STOOL), colorOf = { kind.scaleColor(it) })
        Legend(buckets, kind) { kind.scaleColor(it) }
    } else NoData()
}

@Composable
private fun VomitChart(state: MetricScreenState) {
    val kind = MetricType.VOMIT.fields.first { it.slot == 1 }
    // A missing value3 counts a record as one episode, and the flag marks any bucket holding a
    // record whose category is BLOOD.
    val buckets = remember(state.records, state.window, state.range) {
        SegmentedChart.segmented(
            state.records, state.window, state.range,
            categoryOf = { it.value1?.toInt() ?: 0 },
            amountOf = { it.value3 ?: 1.0 },
            flagOf = { it.value1?.toInt() == BLOOD },   // подозрение на кровь
        )
    }
    if (buckets.any { it.total != 0.0 }) {
        ChartTitle("Эпизоды рвоты, раз")
        // vomitColor gives BLOOD its own colour and shifts other categories down by one into
        // categoryColor, and Legend reuses it so the key matches the bars.
        Bars(buckets, state.range, showZeros = Segments.countsEpisodes(MetricType.VOMIT), colorOf = { vomitColor(it) })
        Legend(buckets, kind) { vomitColor(it) }
    } else NoData()
}

@Composable
private fun SleepChart(state: MetricScreenState) {
    // Quality sits in slot 2 and colours the bricks, while value1 gives their height in hours; a
    // record with no hours adds 0.
    val quality = MetricType.SLEEP.fields.first { it.slot == 2 }
    val buckets = remember(state.records, state.window, state.range) {
        SegmentedChart.segmented(
            state.records, state.window, state.range,
            categoryOf = { it.value2?.toInt() ?: 0 },
            amountOf = { it.value1 ?: 0.0 },
        )
    }
    if (buckets.any { it.total != 0.0 }) {
        ChartTitle("Сон, ч")
        // One decimal place, since hours are fractional.
        Bars(buckets, state.range, decimals = 1, colorOf = { quality.scaleColor(it) })
        Legend(buckets, quality) { quality.scaleColor(it) }
    } else NoData()
}

@Composable
private fun FoodChart(state: MetricScreenState) {
    // The fallback counts a null value1 as 0, so only records with grams above zero keep the bar
    // chart.
    val appetite = MetricType.FOOD.fields.first { it.slot == 2 }
    // Без граммов — полоса аппетита вместо столбиков.
    if (state.records.none { (it.value1 ?: 0.0) > 0.0 }) return ScaleStrip(MetricType.FOOD, state)
    val buckets = remember(state.records, state.window, state.range) {
        SegmentedChart.segmented(
            state.records, state.window, state.range,
            categoryOf = { it.value2?.toInt() ?: 0 },
            amountOf = { it.value1 ?: 0.0 },      // граммы
        )
    }
    // No empty check here: reaching this point means some record has grams above zero.
    ChartTitle("Съедено, г")
    Bars(buckets, state.range, colorOf = { appetite.scaleColor(it) })
    Legend(buckets, appetite) { appetite.scaleColor(it) }
}

/** Расходы: столбики акцентным цветом метрики. */
@Composable
private fun ExpenseChart(state: MetricScreenState, type: MetricType) {
    val accent = type.accent()
    val buckets = remember(state.records, state.window, state.range) {
        // Every record lands in category 1, so each bucket is one single-coloured brick and no
        // legend is needed.
        SegmentedChart.segmented(state.records, state.window, state.range, categoryOf = { 1 }, amountOf = { it.value1 ?: 0.0 })
    }
    if (buckets.any { it.total != 0.0 }) { ChartTitle("Расходы, ₽"); Bars(buckets, state.range, colorOf = { accent }) } else NoData()
}


@Composable
private fun ScaleStrip(type: MetricType, state: MetricScreenState) {
    // FOOD and WATER read their scale from slot 2, SYMPTOM from slot 1; first throws if the type
    // has no field with that slot.
    val slot = if (type == MetricType.FOOD || type == MetricType.WATER) 2 else 1
    val kind = type.fields.first { it.slot == slot }
    val strip = remember(state.records, state.window, state.range, kind) {
        SegmentedChart.strip(state.records, state.window, state.range, kind)
    }
    // The strip, its title and key appear only if at least one cell has a level.
    if (strip.any { it.level != null }) {
        ChartTitle(kind.label)
        DayStrip(strip, colorOf = { stripColor(it) })
        Spacer(Modifier.height(10.dp))
        // The last key entry matches stripColor, which gives cells without a level the empty
        // colour.
        ChartKey(
            listOf(
                "Норма" to severityColor(0),
                "Отклонение" to severityColor(1),
                "Сильное" to severityColor(2),
                "Нет отметок" to emptyCellColor(),
            ),
        )
    } else NoData()
}

/**
 * Столбики из [SegmentBucket]: каждый кирпичик — доля и цвет своей категории,
 * помеченный интервал передаётся в [BarColumn] отдельно.
 */
@Composable
private fun Bars(
    buckets: List<SegmentBucket>,
    range: ChartRange,
    decimals: Int = 0,
    showZeros: Boolean = false,
    colorOf: @Composable (Int) -> Color,
) = BarChart(buckets.map { it.span }, buckets.map { b -> BarColumn(b.bricks.map { it.amount to colorOf(it.category) }, b.flagged) }, decimals, range, showZeros)

/** Ключ под столбиками: какой цвет что значит. */
@Composable
private fun Legend(buckets: List<SegmentBucket>, kind: MetricField, colorOf: @Composable (Int) -> Color) {
    // Only categories that occur in the buckets get a key entry, so the legend shrinks to what the
    // period holds.
    val present = SegmentedChart.categoriesPresent(buckets)
    // Returning before the spacer means an empty legend takes no space at all.
    if (present.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    // Labels come from SegmentedChart.label for the field, and colours from the same function the
    // bars used.
    ChartKey(present.map { SegmentedChart.label(kind, it) to colorOf(it) })
}

/**
 * Secondary text for norms and explanations under a chart.
 */
@Composable
private fun Caption(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)

/**
 * One shared message, filling the width, for every chart with nothing to show in the selected
 * period.
 */
@Composable
private fun NoData() = Text("За выбранный период данных нет", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)

/** Цвет ячейки полосы: без отметки — пустой цвет, иначе цвет по тяжести. */
@Composable
internal fun stripColor(cell: StripCell): Color = when (cell.level) {
    // Only a null level counts as empty; any recorded level, zero included, is coloured by the
    // cell's severity.
    null -> emptyCellColor()
    else -> severityColor(cell.severity)
}

/**
 * Level 0 is what categoryOf yields for a missing value, so those bricks get the unspecified
 * colour; other levels go through SegmentedChart.severity for this field.
 */
@Composable
private fun MetricField.scaleColor(level: Int): Color =
    if (level == 0) unspecifiedColor() else severityColor(SegmentedChart.severity(this, level))

/** Цвет категории; подозрение на кровь — цветом ошибки темы. */
@Composable
internal fun vomitColor(level: Int): Color =
    if (level == BLOOD) MaterialTheme.colorScheme.error else categoryColor(level - 1)
