/*
 * Drives a PDF export screen for one pet. Changing the period cancels any running scan and starts
 * a new one. The scan queries the repository for data in the range and publishes one selectable
 * section per data kind, with every section selected. generate() works from a snapshot of the
 * state: it fetches only the selected kinds, builds a PdfExporter.Request, writes the file and
 * also tries to save a copy to Downloads. It then publishes a FileProvider URI, or an error
 * message, through the single StateFlow.
 */
package com.zenranex.app.ui.export

import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.export.ExportSection
import com.zenranex.app.export.PdfExporter
import com.zenranex.app.export.SectionKind
import com.zenranex.app.domain.MedicationSchedule
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Состояние экспорта в PDF. Пересчитывает набор секций под выбранный период,
 * собирает PDF через [PdfExporter] и отдаёт URI для системного «Поделиться».
 */
class ExportViewModel(private val petId: Long) : ViewModel() {

    private val repo = Graph.repository
    private val exporter = PdfExporter(Graph.appContext)

    /**
     * The single source of truth for the screen. Every parameter change also clears resultUri and
     * savedToDownloads, so an already generated file is never offered for settings it does not
     * match.
     */
    private val _state = MutableStateFlow(ExportState())
    val state: StateFlow<ExportState> = _state.asStateFlow()

    /** The running rescan; a newer period cancels it, so a stale one never finishes last. */
    private var scan: Job? = null

    /**
     * The first scan runs with the period held in the default ExportState, so sections appear
     * before the user touches anything.
     */
    init { rescan() }

    // ---- Параметры ----

    fun setFrom(date: LocalDate) { _state.update { it.copy(from = date, resultUri = null, savedToDownloads = false) }; rescan() }
    fun setTo(date: LocalDate) { _state.update { it.copy(to = date, resultUri = null, savedToDownloads = false) }; rescan() }

    /** Быстрый период: последние [months] месяцев, заканчивая сегодня. */
    fun applyPreset(months: Long) {
        // minusMonths keeps the day of month and clamps it to the last day of a shorter month, so
        // the start can fall earlier in its month than today's day number.
        val to = LocalDate.now()
        _state.update { it.copy(from = to.minusMonths(months), to = to, resultUri = null, savedToDownloads = false) }
        rescan()
    }

    /**
     * The mono flag only changes rendering, not which data exists, so no rescan is needed here.
     */
    fun setMono(mono: Boolean) { _state.update { it.copy(resultUri = null, savedToDownloads = false, mono = mono) } }

    fun toggle(section: ExportSection, checked: Boolean) {
        _state.update { s ->
            val newSel = s.selected.toMutableSet()
            if (checked) newSel += section.id else newSel -= section.id
            s.copy(selected = newSel, resultUri = null, savedToDownloads = false)
        }
    }

    /**
     * Selecting all uses the ids of the sections found by the latest scan, not every possible
     * section.
     */
    fun selectAll(checked: Boolean) {
        _state.update { s ->
            s.copy(
                selected = if (checked) s.sections.map { it.id }.toSet() else emptySet(),
                resultUri = null,
                savedToDownloads = false,
            )
        }
    }

    // ---- Доступные секции (реактивный пересчёт под период) ----

    private fun rescan() {
        scan?.cancel()
        val from = _state.value.from
        val to = _state.value.to
        if (from.isAfter(to)) {
            _state.update { it.copy(sections = emptyList(), selected = emptySet(), scanning = false) }
            return
        }
        _state.update { it.copy(scanning = true) }
        scan = viewModelScope.launch {
            val metricCounts = repo.metricCountsInRange(petId, from, to)
            val treatments = repo.treatmentsInRange(petId, from, to)
            // A course overlaps the period when it starts on or before `to` and has no end or ends
            // on or after `from`. For example, a course started before `from` with a null endDate
            // is included.
            val meds = repo.medicationsWithCancelled(petId)
                .filter { !it.startDate.isAfter(to) && (it.endDate == null || !it.endDate.isBefore(from)) }

            val sections = buildList {
                // Metric sections follow the enum declaration order, and each count comes straight
                // from the repository aggregate.
                metricCounts.sortedBy { it.metric.ordinal }.forEach { mc ->
                    add(ExportSection(SectionKind.METRIC, mc.metric, mc.metric.title, mc.cnt))
                }
                if (treatments.isNotEmpty()) {
                    add(ExportSection(SectionKind.TREATMENTS, null, "Вакцинация и обработки", treatments.size))
                }
                if (meds.isNotEmpty()) {
                    add(ExportSection(SectionKind.MEDICATIONS, null, "Лекарства и курсы лечения", meds.size))
                }
            }
            // The selection is reset to every found section, so manual unchecks are lost whenever
            // the period changes.
            _state.update { it.copy(sections = sections, selected = sections.map { s -> s.id }.toSet(), scanning = false) }
        }
    }

    // ---- Генерация PDF ----

    fun generate() {
        // Works from this snapshot, so the later state changes do not alter what goes into this
        // export.
        val s = _state.value
        if (!s.canExport) return
        _state.update { it.copy(generating = true, error = null) }
        viewModelScope.launch {
            runCatching {
                val pet = repo.getPet(petId) ?: error("Питомец не найден")
                val chosen = s.sections.filter { it.id in s.selected }
                // Only metric sections carry a metric. Treatment and medication sections
                // contribute null and are dropped here.
                val metricsSel = chosen.mapNotNull { it.metric }
                val treatmentsSel = chosen.any { it.kind == SectionKind.TREATMENTS }
                val medsSel = chosen.any { it.kind == SectionKind.MEDICATIONS }

                // Records are loaded for the whole range, then narrowed to the chosen metrics.
                val records = if (metricsSel.isEmpty()) emptyList() else
                    repo.recordsInRange(petId, s.from, s.to).filter { it.metric in metricsSel }
                val treatments = if (treatmentsSel) repo.treatmentsInRange(petId, s.from, s.to) else emptyList()
                val allMeds = if (medsSel) repo.medicationsWithCancelled(petId)
                    .filter { !it.startDate.isAfter(s.to) && (it.endDate == null || !it.endDate.isBefore(s.from)) }
                    else emptyList()
                val intakes = if (medsSel) repo.intakesInRange(petId, s.from, s.to) else emptyList()
                val missed = if (medsSel) {
                    // Missed doses are computed only from courses without a deletedAt mark, while
                    // allMeds, which still contains those courses, goes into the report.
                    MedicationSchedule.missed(
                        allMeds.filter { it.sync.deletedAt == null },
                        intakes, s.from, s.to, Graph.slotTimes.all(),
                    )
                } else emptyList()

                val request = PdfExporter.Request(
                    pet = pet,
                    from = s.from,
                    to = s.to,
                    metrics = metricsSel,
                    includeTreatments = treatmentsSel,
                    includeMeds = medsSel,
                    records = records,
                    treatments = treatments,
                    medications = allMeds,
                    intakes = intakes,
                    missed = missed,
                    mono = s.mono,
                    appEmail = Graph.tokens.email,
                )
                val file = exporter.export(request)
                // A null result from saveToDownloads means no copy was saved. The export still
                // succeeds and shares the private file.
                val savedToDownloads = exporter.saveToDownloads(file) != null
                // Any exception thrown above, including a missing pet, ends up in onFailure and
                // becomes the error text.
                shareUri(file) to savedToDownloads
            }.onSuccess { (uri, savedToDownloads) ->
                _state.update { it.copy(generating = false, resultUri = uri, savedToDownloads = savedToDownloads) }
            }.onFailure { e ->
                _state.update { it.copy(generating = false, error = e.message ?: "Не удалось сформировать PDF") }
            }
        }
    }

    /**
     * The authority must match the FileProvider declared for this package. A mismatch makes
     * getUriForFile throw, which generate reports as an error.
     */
    private fun shareUri(file: File): Uri =
        FileProvider.getUriForFile(Graph.appContext, "${Graph.appContext.packageName}.fileprovider", file)

    companion object {
        // Passes petId into the constructor, because the default factory cannot supply constructor
        // arguments.
        fun factory(petId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { ExportViewModel(petId) }
        }
    }
}
