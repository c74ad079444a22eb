/*
 * Builds the chart screen for one pet and one metric type, merging records of any companion types
 * into one list. Range and page-offset flows pick a time window, and `state` recombines records,
 * window and attachments into a `MetricScreenState` whenever any of them changes. The write
 * methods each launch a coroutine in `viewModelScope` that goes through the repository. Their
 * results come back to the screen only through the observed record and attachment flows.
 */
package com.zenranex.app.ui.metric

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.zenranex.app.Graph
import com.zenranex.app.data.StoredAttachment
import com.zenranex.app.data.entity.Attachment
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.repo.PetRepository
import com.zenranex.app.domain.Charting
import com.zenranex.app.domain.periods

import java.time.LocalDate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import ru.zalravik.shared.DailyAssessment
import ru.zalravik.shared.FieldKind
import ru.zalravik.shared.FieldSplit
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.chart.ChartRange

class MetricViewModel(private val petId: Long, val metric: MetricType) : ViewModel() {
    private val repo: PetRepository = Graph.repository

    private val _range = MutableStateFlow(ChartRange.MONTH)
    private val _periodsBack = MutableStateFlow(0)   // 0 = текущий период; растёт по стрелке назад

    // Парные типы, чьи записи показываются вместе с основным.
    val companions: List<MetricType> = FieldSplit.companionsOf(metric)

    // Если основное поле (слот 0) текстовое — прошлые значения для подсказок.
    // Подгружаются один раз.
    private val _textSuggestions = MutableStateFlow<List<String>>(emptyList())
    val textSuggestions: StateFlow<List<String>> = _textSuggestions

    init {
        // Suggestions load only when slot 0 is a text field, and only once, at construction.
        if (metric.fields.any { it.slot == 0 && it.kind == FieldKind.TEXT }) {
            viewModelScope.launch { _textSuggestions.value = repo.recentTextValues(petId, metric) }
        }
    }

    private val allRecords = (if (companions.isEmpty()) {
        repo.observeMetric(petId, metric)
    } else {
        // Записи основного и парных типов одним списком.
        combine((listOf(metric) + companions).map { repo.observeMetric(petId, it) }) { lists ->
            lists.toList().flatten()
        }
    }).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * All attachments for the pet are observed. Narrowing to the visible window happens in
     * `state`.
     */
    private val attachments = repo.observeAttachmentsForPet(petId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val state: StateFlow<MetricScreenState> = combine(
        allRecords, _range, _periodsBack, attachments,
    ) { records, range, back, allAttachments ->
        val window = periods.window(range, back)
        val inWindow = Charting.recordsIn(records, window)
        // A set of ids in the window gives constant-time membership checks when filtering
        // attachments below.
        val windowIds = inWindow.mapTo(HashSet()) { it.id }
        MetricScreenState(
            range = range,
            window = window,
            series = Charting.buildSeries(metric, own(records), range, window),
            companionSeries = companions.associateWith { companion ->
                Charting.buildSeries(companion, of(records, companion), range, window)
            },
            stats = Charting.stats(metric, own(records), window),
            records = inWindow.sortedByDescending { it.timestamp },
            hasRecordsOutsideWindow = records.size > inWindow.size,
            // Вложения сгруппированы по id записи текущего окна.
            attachments = allAttachments
                .filter { it.recordId in windowIds }
                .groupBy { it.recordId },
            // Сегодняшняя оценка (масштабное поле).
            todayAssessment = todayAssessmentOf(records),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MetricScreenState())

    fun setRange(range: ChartRange) {
        // При смене масштаба остаёмся в периоде, где кончается текущее окно
        // (граница «по» берётся из старого масштаба).
        val anchor = periods.window(_range.value, _periodsBack.value).to
        _range.value = range
        _periodsBack.value = periods.stepsBackFor(range, anchor)
    }

    /**
     * There is no upper limit, so paging back can go past the oldest record.
     */
    fun pageBack() { _periodsBack.value++ }
    /**
     * Clamped at zero: from the current period (0), forward gives -1, which becomes 0 again.
     */
    fun pageForward() { _periodsBack.value = (_periodsBack.value - 1).coerceAtLeast(0) }

    fun save(record: HealthRecord, pending: List<StoredAttachment>, removed: List<Attachment>) {
        viewModelScope.launch {
            // The id returned by the save is the one new attachments are tied to. `petId` is
            // forced to this screen's pet whatever the form passed.
            val id = repo.saveRecord(
                record.copy(petId = petId),
            )
            // Сначала снимаем убранные в форме вложения, затем добавляем новые.
            removed.forEach { repo.deleteAttachment(it) }
            // These calls run one after another in the same coroutine, so deletions finish before
            // additions start.
            pending.forEach { repo.addAttachment(id, petId, it) }
        }
    }

    private val scaleSlot: Int?
        get() = metric.fields.firstOrNull { it.kind == FieldKind.SCALE }?.slot

    /**
     * Returns null when the metric has no scale field or nothing qualifies today. Otherwise it
     * takes the latest such record of today and truncates its slot value to an Int.
     */
    private fun todayAssessmentOf(records: List<HealthRecord>): Int? {
        val slot = scaleSlot ?: return null
        val today = LocalDate.now()
        return records
            .filter { Charting.toLocalDate(it.timestamp) == today && DailyAssessment.replacesSameDay(metric, it.value1) }
            .maxByOrNull { it.timestamp }
            ?.valueAt(slot)?.toInt()
    }

    /** Пишет (или исправляет сегодняшнюю) оценку. */
    fun logAssessment(value: Int) {
        // Metrics without a scale field ignore the call.
        val slot = scaleSlot ?: return
        viewModelScope.launch {
            val existing = repo.assessmentToday(petId, metric)
            // An existing assessment of today is edited in place, keeping its identity and
            // timestamp. Otherwise a new record is stamped with the current time.
            val base = existing ?: HealthRecord(petId = petId, metric = metric, timestamp = System.currentTimeMillis())
            repo.saveRecord(base.withValueAt(slot, value.toDouble()))
        }
    }

    /**
     * Same as the attachment overload, but without touching attachments.
     */
    fun save(record: HealthRecord) {
        viewModelScope.launch {
            repo.saveRecord(record.copy(petId = petId))
        }
    }

    /** Одной записью сохраняет все проставленные значения по слотам. */
    fun quickSave(values: Map<Int, Int>) {
        // An empty map writes nothing, so no blank record is created.
        if (values.isEmpty()) return
        viewModelScope.launch {
            var record = HealthRecord(petId = petId, metric = metric, timestamp = System.currentTimeMillis())
            // Every entry fills its slot in one record, e.g. {0→3, 2→5} saves value 3.0 in slot 0
            // and 5.0 in slot 2.
            for ((slot, value) in values) record = record.withValueAt(slot, value.toDouble())
            repo.saveRecord(record)
        }
    }

    fun delete(record: HealthRecord) {
        viewModelScope.launch { repo.deleteRecord(record) }
    }

    fun restore(record: HealthRecord) {
        viewModelScope.launch { repo.restoreRecord(record) }
    }

    /** Записи данного типа; без парных типов — весь список. */
    private fun own(records: List<HealthRecord>) = of(records, metric)
    /**
     * Without companions the list holds only this metric's records, so filtering is skipped.
     */
    private fun of(records: List<HealthRecord>, type: MetricType) =
        if (companions.isNotEmpty()) records.filter { it.metric == type } else records

    companion object {
        /**
         * Passes `petId` and `metric` to the constructor, since the default factory cannot supply
         * them.
         */
        fun factory(petId: Long, metric: MetricType): ViewModelProvider.Factory = viewModelFactory {
            initializer { MetricViewModel(petId, metric) }
        }
    }
}
