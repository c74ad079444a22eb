/*
 * Builds the dashboard state for one pet: a 90-day record stream feeds the per-metric widgets, the
 * subtitle and the recent-entries feed, while treatment, pet, medication and intake streams feed
 * the reminders and the next dose. Every public stream is a StateFlow in viewModelScope that stays
 * active for five seconds after its last subscriber leaves. Widgets are rebuilt whenever the
 * enabled metrics or the records change, and each metric's slice goes through buildWidget, which
 * hands pulse and pressure to a separate builder. The top-level weekOf and tilePoints turn raw
 * records into the week strip and the daily chart points those widgets carry.
 */
package com.zenranex.app.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.MedicationIntake
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import com.zenranex.app.data.repo.PetRepository
import com.zenranex.app.domain.Charting
import com.zenranex.app.domain.MedicationSchedule
import com.zenranex.app.domain.Reminders
import com.zenranex.app.domain.key
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.zalravik.shared.Agg
import ru.zalravik.shared.DailyAssessment
import ru.zalravik.shared.DoseWindow
import ru.zalravik.shared.Dosing
import ru.zalravik.shared.FieldKind
import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricDisplay
import ru.zalravik.shared.MetricFaces
import ru.zalravik.shared.MetricNames
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Reminder
import ru.zalravik.shared.chart.ChartPoint
import ru.zalravik.shared.chart.ChartWindow
import ru.zalravik.shared.chart.Segments
import ru.zalravik.shared.chart.TileChart

/** Семь дней плитки от начала окна: бруски сегментов из записей каждого дня. */
fun weekOf(metric: MetricType, records: List<HealthRecord>, today: LocalDate): List<TileDay> {
    // A metric with no segment plan gets no strip, and buildWidget then treats it as having no
    // week strip and shows faces instead.
    if (Segments.planFor(metric) == null) return emptyList()
    // Records before the window start are dropped, and only the COMPACT_DAYS days from that start
    // are ever looked up in the groups.
    val from = TileChart.window(today, TileChart.COMPACT_DAYS).from
    val byDay = records
        .filter { Charting.toLocalDate(it.timestamp) >= from }
        .groupBy { Charting.toLocalDate(it.timestamp) }
    // Every window day gets an entry even without records, so the strip always has COMPACT_DAYS
    // slots, and an empty day has no bricks and no marks.
    return (0 until TileChart.COMPACT_DAYS).map { i ->
        val day = from.plusDays(i.toLong())
        // A day's records are taken in time order, and each record may add several bricks.
        val bricks = byDay[day].orEmpty()
            .sortedBy { it.timestamp }
            .flatMap { Segments.bricksOf(metric) { s -> it.valueAt(s) } }
        // Для метрик, отмечаемых по отсутствию длительности: категории записей,
        // из которых брусок не построен.
        val marked = if (DailyAssessment.markedByMissingDuration(metric))
            // A record is marked only when no brick can be built from it; the mark is the plan's
            // category slot value truncated to Int, and a record without that value adds nothing.
            byDay[day].orEmpty().sortedBy { it.timestamp }.mapNotNull { rec ->
                if (Segments.brickOf(metric, rec::valueAt) != null) null
                else Segments.planFor(metric)?.category?.let { rec.valueAt(it)?.toInt() }
            }
        else emptyList()
        TileDay(day, bricks.map { TileBrick(it.category, it.amount) }, marked)
    }
}

/**
 * Точки плитки за окно: значения выбранного слота по дням, агрегированные внутри дня
 * функцией [agg]; дни упорядочены по возрастанию.
 */
fun tilePoints(agg: Agg, records: List<HealthRecord>, slot: Int?, window: ChartWindow): List<ChartPoint> {
    // With no primary slot there is nothing to plot, so the chart stays empty.
    val s = slot ?: return emptyList()
    return records
        .mapNotNull { r -> r.valueAt(s)?.let { Charting.toLocalDate(r.timestamp) to it } }
        .filter { !it.first.isBefore(window.from) && !it.first.isAfter(window.to) }
        .groupBy({ it.first }, { it.second })
        .toSortedMap()
        .map { (day, xs) ->
            val v = when (agg) {
                Agg.SUM -> xs.sum()
                Agg.LAST -> xs.last()
                Agg.COUNT -> xs.size.toDouble()
                else -> xs.average()
            }
            // The point also carries the number of values behind it.
            ChartPoint(day, v, xs.size)
        }
}

/**
 * Scoped to one pet by petId, except for nextDose, which reads the doses of every pet that accepts
 * data.
 */
class DashboardViewModel(private val petId: Long) : ViewModel() {

    private val repo: PetRepository = Graph.repository

    val pet: StateFlow<Pet?> = repo.observePet(petId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val allPets: StateFlow<List<Pet>> = repo.observePets()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Records of the last 90 days; sliced per widget in buildWidget().
    private val windowStart = LocalDate.now().minusDays(89)
    /**
     * windowStart is computed once at construction, and the query starts at the local start of
     * that day.
     */
    private val records = repo.observeRecordsSince(petId, Charting.startOfDayMillis(windowStart))
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val enabledMetrics = repo.observeWidgets(petId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Each enabled metric, in the order the repository gives, gets its own records plus those of
     * its companion metrics; only the pulse-and-pressure path reads the companions.
     */
    val widgets: StateFlow<List<WidgetData>> = combine(enabledMetrics, records) { types, recs ->
        types.map { t ->
            val companions = FieldSplit.companionsOf(t)
            buildWidget(t, recs.filter { it.metric == t },
                recs.filter { it.metric in companions })
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Metrics currently toggled on for this pet. */
    val activeMetrics: StateFlow<List<MetricType>> = enabledMetrics

    /**
     * Starts as null to tell "not loaded yet" from an empty list; a missing pet gives an empty
     * list.
     */
    val reminders: StateFlow<List<Reminder>?> = combine(
        repo.observeTreatments(petId),
        repo.observePet(petId),
    ) { treatments, pet ->
        if (pet == null) emptyList() else Reminders.forPet(pet, treatments)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Species, age and latest weight of the pet, joined with " · ". */
    val petSubtitle: StateFlow<String> = combine(pet, records) { p, recs ->
        val weight = recs.filter { it.metric == MetricType.WEIGHT }.maxByOrNull { it.timestamp }?.value1
        // Missing parts are skipped rather than left as empty separators; the weight is value1 of
        // the newest weight record within the 90-day window, so with no such record only species
        // and age are joined.
        listOfNotNull(
            p?.species?.title?.lowercase(),
            p?.ageText(),
            weight?.let { "${Charting.format(it, MetricType.WEIGHT.decimals)} ${MetricType.WEIGHT.unit}" },
        ).joinToString(" · ")
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * Until the first emission the feed is empty, with blank title and date.
     */
    val feed: StateFlow<DayFeed> = combine(records, repo.observeTreatments(petId)) { recs, tr ->
        buildFeed(recs, tr)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        DayFeed("", "", emptyList(), null))

    /**
     * The next scheduled dose across all pets, grouped by pet. Null when no medication
     * is scheduled.
     */
    val nextDose: StateFlow<NextDose?> = combine(
        repo.observeAllMedications(),
        repo.observeAllIntakes(LocalDate.now().minusDays(1), LocalDate.now().plusDays(1)),
    ) { _, _ -> }.map {
        // The combined streams act only as triggers; their values are ignored, and all data is
        // read again from the repository, with the current date, on each emission.
        val slots = Graph.slotTimes.all()
        val today = LocalDate.now()
        // Only pets accepting data are used; keying them by id lets the dose groups below look up
        // their pet.
        val pets = repo.petsAcceptingData().associateBy { it.id }
        val meds = pets.keys.flatMap { repo.medicationsFor(it) }
        if (meds.isEmpty()) return@map null
        // Doses logged from yesterday to tomorrow are turned into a set of keys, which nextDose
        // checks the schedule against.
        val taken = pets.keys.flatMap { repo.intakesInRange(it, today.minusDays(1), today.plusDays(1)) }
            .mapTo(HashSet(), MedicationIntake::key)
        val doses = MedicationSchedule.nextDose(meds, slots, taken)
        // The first returned dose sets the time and the slot, and all returned doses are then
        // grouped.
        val next = doses.firstOrNull() ?: return@map null
        val at = next.date.atTime(next.at)
        // Doses grouped per pet; the opened pet leads, then the others by name.
        val group = doses
            .groupBy { it.medication.petId }
            .mapNotNull { (id, doses) ->
                val p = pets[id] ?: return@mapNotNull null
                DosePets(p, doses.map { Dosing.format(it.medication.doseAmount, it.medication.doseUnit) to it.medication.name })
            }
            .sortedWith(compareBy({ it.pet.id != petId }, { it.pet.name }))
        // The open-window flag is evaluated at emission time and changes only when a trigger
        // stream emits again.
        NextDose(at, next.slot, DoseWindow.isOpen(next.slot, at, LocalDateTime.now()), group)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private fun buildFeed(recs: List<HealthRecord>, tr: List<Treatment>): DayFeed {
        val today = LocalDate.now()
        // Records of every metric in one stream, newest first. The caption is the clock
        // time for today and a relative day for older entries.
        val all = buildList {
            // Records are ordered by local day, then by timestamp, both newest first.
            recs.sortedWith(compareByDescending<HealthRecord> { Charting.toLocalDate(it.timestamp) }
                .thenByDescending { it.timestamp })
                .forEach { add(Charting.toLocalDate(it.timestamp) to entry(it, today, Charting.toLocalDate(it.timestamp) == today)) }
            // Treatments join the same stream on their date, so a treatment today is
            // listed after that day's records.
            tr.forEach { add(it.date to entry(it, today, it.date == today)) }
        }
        // The sort is stable, so it keeps the within-day order set above; only the first
        // FEED_LIMIT entries are kept, so 8 records and 5 treatments yield 10 entries.
        val entries = all.sortedByDescending { it.first }.take(FEED_LIMIT).map { it.second }
        // The date and the "more" label are left empty.
        return DayFeed("Последние записи", "", entries, null)
    }

    companion object {
        private const val FEED_LIMIT = 10

        /**
         * The factory passes petId into the constructor, since this view model takes it as an
         * argument.
         */
        fun factory(petId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { DashboardViewModel(petId) }
        }
    }

    /**
     * The "r" prefix keeps a record's id distinct from a treatment with the same number, and
     * MetricNames is told which slots hold values.
     */
    private fun entry(r: HealthRecord, today: LocalDate, sameDay: Boolean) = FeedEntry(
        id = "r${r.id}",
        title = MetricNames.of(r.metric) { r.valueAt(it) != null },
        summary = describe(r),
        time = when {
            // Same-day entries show zero-padded 24-hour time, so 9:05 becomes "09:05"; older
            // entries show a relative day.
            sameDay -> Instant.ofEpochMilli(r.timestamp).atZone(ZoneId.systemDefault()).toLocalTime()
                .let { "%02d:%02d".format(it.hour, it.minute) }
            else -> relativeDay(Charting.toLocalDate(r.timestamp), today)
        },
        // Shown only when someone other than the signed-in user entered it.
        author = r.author?.takeIf { !it.equals(Graph.tokens.email, ignoreCase = true) },
        metric = r.metric,
    )

    /**
     * Treatments use a "t" prefix and carry only a date, so today's treatments show no time;
     * product, dose and note are joined when not blank, otherwise a fixed fallback label is used.
     */
    private fun entry(t: Treatment, today: LocalDate, sameDay: Boolean) = FeedEntry(
        id = "t${t.id}",
        title = t.type.short,
        summary = listOfNotNull(
            t.product.takeIf { it.isNotBlank() },
            t.dose?.takeIf { it.isNotBlank() },
            t.note?.takeIf { it.isNotBlank() },
        ).joinToString(", ").ifBlank { "отметка" },
        time = if (sameDay) "" else relativeDay(t.date, today),
    )

    /**
     * Each field of the metric adds one piece, in field order: text kinds use the record's text,
     * scale and choice kinds their label, and other kinds the formatted number with its unit; if
     * nothing results, the note is used, then a fixed fallback.
     */
    private fun describe(r: HealthRecord): String = r.metric.fields.mapNotNull { f ->
        when (f.kind) {
            FieldKind.TEXT, FieldKind.LONG_TEXT -> r.textValue?.takeIf { it.isNotBlank() }
            FieldKind.SCALE, FieldKind.CHOICE -> f.labelFor(r.valueAt(f.slot))
            else -> r.valueAt(f.slot)?.let { v ->
                val n = Charting.format(v, r.metric.decimalsFor(f)).orEmpty()
                if (f.unit.isNotBlank()) "$n ${f.unit}" else n
            }
        }
    }.joinToString(", ").ifBlank { r.note.orEmpty().ifBlank { "отметка" } }

    /**
     * The pet is looked up again before the cancellation, and nothing happens if it no longer
     * exists.
     */
    fun cancelDelete() {
        viewModelScope.launch {
            repo.getPet(petId)?.let { repo.cancelDeletePet(it) }
        }
    }

    /**
     * Runs in viewModelScope without waiting, so the call returns before the write completes.
     */
    fun toggleWidget(metric: MetricType, enabled: Boolean) {
        viewModelScope.launch { repo.toggleWidget(petId, metric, enabled) }
    }

    /** Remember this pet as the one to open next time. */
    fun rememberAsLastPet() { Graph.prefs.lastPetId = petId }

    /**
     * Checks run in order: pulse and pressure first, then event metrics, then the empty case, and
     * then a value chosen by aggregation.
     */
    private fun buildWidget(
        metric: MetricType,
        recs: List<HealthRecord>,
        companions: List<HealthRecord> = emptyList(),
    ): WidgetData {
        val today = LocalDate.now()

        // Pressure and pulse share one widget but come from separate records; whichever
        // came last is shown.
        if (metric == MetricType.PULSE_BP) return pulseAndPressure(recs, companions, today)

        // The primary field may be null; the big number then shows the record count.
        val chartField = metric.primaryField
        val chartSlot = chartField?.slot
        val sorted = recs.sortedBy { it.timestamp }

        val week = TileChart.window(today, TileChart.COMPACT_DAYS)
        val weekDates = TileChart.dates(week)
        val chartPoints = tilePoints(metric.agg, sorted, chartSlot, week)
        // Events and activity get a week strip.
        val week7 = if (metric.display == MetricDisplay.EVENTS || metric == MetricType.ACTIVITY) weekOf(metric, sorted, today) else emptyList()

        // Faces are shown only when there is no week strip.
        val face = if (week7.isEmpty()) MetricFaces.forMetric(metric) ?: emptyList() else emptyList()

        // Events show the latest mark and the number of deviations.
        if (metric.display == MetricDisplay.EVENTS) {
            // Event metrics with no records still count as having data and show the normal label.
            if (sorted.isEmpty()) {
                return WidgetData(metric, "Норма", "нет отметок за 30 дней",
                    points = emptyList(), days = weekDates, hasData = true, week = week7)
            }
            val latest = sorted.last()
            // A record counts as a deviation when its primary value has a positive deviation; with
            // no primary field, every record counts as 0.
            val deviations = sorted.count { chartField?.deviation(it.valueAt(chartField.slot)) ?: 0 > 0 }
            val tag = chartField?.shortLabelFor(latest.valueAt(chartField.slot)) ?: "отметка"
            val meta = relativeDay(Charting.toLocalDate(latest.timestamp), today) +
                if (deviations > 0) " · отклонений за месяц: $deviations" else ""
            return WidgetData(metric, tag, meta,
                points = emptyList(), days = weekDates, hasData = true, week = week7)
        }

        // Non-event metrics with no records show a dash, are marked as having no data and get
        // faces.
        if (sorted.isEmpty()) {
            return WidgetData(metric, "—", "Нет записей",
                points = emptyList(), days = weekDates, hasData = false, faces = face)
        }

        val latest = sorted.last()

        // Today's record that replaces same-day assessments supplies the verdict label
        // for summed metrics.
        val overridden = sorted.lastOrNull {
            // This is the last record from today whose value1 makes it replace that day's other
            // assessments.
            Charting.toLocalDate(it.timestamp) == today &&
            DailyAssessment.replacesSameDay(metric, it.value1)
        }
        val verdictField = metric.fields.firstOrNull { it.kind == FieldKind.SCALE }
        // A verdict exists only for SUM metrics that have a scale field and such a record; the
        // scale value is 1-based, so 3 picks scaleLabels[2], and an out-of-range value gives null.
        val verdict = if (metric.agg != Agg.SUM || verdictField == null || overridden == null) null
        else overridden.valueAt(verdictField.slot)?.let { v -> verdictField.scaleLabels.getOrNull(v.toInt() - 1) }

        // For SUM metrics only today's values are added, so 150 and 200 give 350, and a sum of 0.0
        // shows the verdict instead. For a categorical primary, the 1-based value picks its label,
        // a missing value falls back to the first label, and an out-of-range value shows the bare
        // integer.
        val value: String = when {
            chartSlot == null -> sorted.size.toString()
            metric.agg == Agg.SUM -> {
                val day = sorted.filter { Charting.toLocalDate(it.timestamp) == today }
                day.mapNotNull { it.valueAt(chartSlot) }.sum()
                    .let { sum -> if (sum == 0.0 && verdict != null) verdict else Charting.format(sum, metric.decimalsFor(chartField)).orEmpty() }
            }
            // A categorical primary shows its label on the big number and has no unit.
            chartField?.kind == FieldKind.SCALE || chartField?.kind == FieldKind.CHOICE ->
                chartField.scaleLabels.getOrNull((latest.valueAt(chartSlot)?.toInt() ?: 1) - 1)
                    ?: latest.valueAt(chartSlot)?.toInt()?.toString() ?: "—"
            else -> Charting.format(latest.valueAt(chartSlot), metric.decimalsFor(chartField)).orEmpty()
        }
        // Categorical values and verdict labels are words, so they get no unit.
        val unit = if (chartField?.kind == FieldKind.SCALE || chartField?.kind == FieldKind.CHOICE || value == verdict) ""
            else chartField?.unit ?: ""

        val latestDate = relativeDay(Charting.toLocalDate(latest.timestamp), today)
        // SUM values cover only today, so the caption says today instead of the latest record's
        // day.
        val meta = if (metric.agg == Agg.SUM) "сегодня" else latestDate

        return WidgetData(metric, value, meta, unit, chartPoints, weekDates, true, week7, face)
    }

    private fun pulseAndPressure(
        pressure: List<HealthRecord>, pulseRecs: List<HealthRecord>, today: LocalDate,
    ): WidgetData {
        // A pressure reading counts only with value2 set, and a pulse reading only with value1
        // set.
        val lastPressure = pressure.filter { it.value2 != null }.maxByOrNull { it.timestamp }
        val lastPulse = pulseRecs.filter { it.value1 != null }.maxByOrNull { it.timestamp }
        val latest = listOf(lastPressure, lastPulse).filterNotNull().maxByOrNull { it.timestamp }
            ?: return WidgetData(MetricType.PULSE_BP, "—", "Нет записей",
                points = emptyList(), hasData = false)

        // Pressure wins ties: pulse is shown only when it is strictly newer.
        val pulseLatest = lastPulse != null && (lastPressure == null || lastPressure.timestamp < lastPulse.timestamp)
        // The non-null assertions hold because pulseLatest needs lastPulse, and otherwise the
        // non-null latest implies lastPressure; value2 120 with value3 80 shows "120/80", and
        // without value3 shows "120".
        val value = if (pulseLatest) "${lastPulse!!.value1!!.toInt()}" else {
            val sys = lastPressure!!.value2!!.toInt()
            val dia = lastPressure.value3?.toInt()
            if (dia != null) "$sys/$dia" else "$sys"
        }
        // The charted slot and records follow whichever reading is shown, averaged per day.
        val slot = if (pulseLatest) 1 else 2
        val week = TileChart.window(today, TileChart.COMPACT_DAYS)
        val series = tilePoints(Agg.AVG, if (pulseLatest) pulseRecs else pressure, slot, week)
        val meta = buildString {
            append(relativeDay(Charting.toLocalDate(latest.timestamp), today))
            // The other reading is appended as a secondary note, and pressure only when both of
            // its values are present.
            if (!pulseLatest) lastPulse?.value1?.let { append(" · пульс ${it.toInt()}") }
            else lastPressure?.value2?.let { s -> lastPressure.value3?.let { d -> append(" · АД ${s.toInt()}/${d.toInt()}") } }
        }
        // This widget carries no week strip and no faces.
        return WidgetData(MetricType.PULSE_BP, value, meta, if (pulseLatest) "уд/мин" else "мм рт. ст.", series, TileChart.dates(week), true)
    }

    /**
     * For example, a gap of 3 days gives "3 дн. назад", and a gap of 10 gives day.month, such as
     * "05.03" for the fifth of March.
     */
    private fun relativeDay(date: LocalDate, today: LocalDate): String = when (Charting.daysBetween(date, today)) {
        0L -> "сегодня"
        1L -> "вчера"
        in 2L..6L -> "${Charting.daysBetween(date, today)} дн. назад"
        else -> "%02d.%02d".format(date.dayOfMonth, date.monthValue)
    }
}
