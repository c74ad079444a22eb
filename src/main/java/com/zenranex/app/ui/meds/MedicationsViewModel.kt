/*
 * Drives the medication screen for one pet. Medications, intakes from the last 30 days and the
 * configured slot times are combined into today's dose rows and recent misses. A separate timeline
 * state is rebuilt on demand for a chosen number of days. User actions launch repository or
 * slot-store writes in the view-model scope. Medication and slot changes then reschedule alarms,
 * and medication saves and deletes also reload the timeline.
 */
package com.zenranex.app.ui.meds

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.zenranex.app.Graph
import com.zenranex.app.data.entity.IntakeStatus
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.repo.PetRepository
import com.zenranex.app.data.repo.SlotTimes
import com.zenranex.app.domain.Charting
import com.zenranex.app.domain.MedicationSchedule
import com.zenranex.app.domain.ScheduledDose
import com.zenranex.app.domain.key
import com.zenranex.app.notify.MedicationAlarms

import java.time.LocalDate
import java.time.LocalTime

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.chart.Course
import ru.zalravik.shared.chart.MedTimeline
import ru.zalravik.shared.chart.Periods

/**
 * View-model экрана приёмов.
 *
 * Расчёт доз вынесен в [MedicationSchedule] — здесь только
 * подписка на Flow по дате и проксирование действий в [PetRepository].
 */
class MedicationsViewModel(private val petId: Long) : ViewModel() {

    private val repo: PetRepository = Graph.repository
    private val slotTimeStore: SlotTimes = Graph.slotTimes
    /**
     * Read once at construction, so the state flow keeps this date if the view-model outlives
     * midnight, while reloadTimeline reads the clock on each run.
     */
    private val today: LocalDate = LocalDate.now()

    /**
     * The lambda reruns whenever any of the three flows emits. Collectors see an empty
     * MedicationsState until the first result. Upstream collection stays alive five seconds after
     * the last subscriber leaves.
     */
    val state: StateFlow<MedicationsState> = combine(
        repo.observeMedications(petId),
        repo.observeIntakes(
            petId,
            Charting.startOfDayMillis(today.minusDays(30)),
            Charting.endOfDayMillis(today)
        ),
        slotTimeStore.schedule
    ) { medications, intakes, schedule ->
        val times = schedule.times
        // Only today's doses become rows, though intakes span 30 days so the 7-day miss window
        // fits inside them.
        val doses = MedicationSchedule.dosesOn(medications, today, times)
        // With duplicate keys the last intake wins, and a dose with no matching intake gets a null
        // row entry.
        val byKey = intakes.associateBy { it.key() }
        MedicationsState(
            medications = medications,
            today = doses.map { DoseRow(it, byKey[it.key()]) },
            missedRecently = MedicationSchedule.missed(
                medications, intakes, today.minusDays(7), today, times
            ),
            slotTimes = times,
            slotsConfigured = schedule.configured
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), MedicationsState())

    private val _knownNames = MutableStateFlow<List<String>>(emptyList())
    val knownNames: StateFlow<List<String>> = _knownNames

    // Переключатель периода Графика — шкала + все назначения (в т.ч.
    // отменённые).
    private val _timeline = MutableStateFlow(TimelineState())
    val timeline: StateFlow<TimelineState> = _timeline

    /** The running reload; a newer one cancels it, so an older period never overwrites the chosen one. */
    private var reload: Job? = null

    init {
        // Имена для автоподстановки.
        viewModelScope.launch { _knownNames.value = repo.knownMedicationNames() }
        // The first reload uses TimelineState's default days.
        reloadTimeline()
    }

    /** Переключить период Графика: последние [days] дней, включая сегодня. */
    fun setTimelineDays(days: Long) {
        // Days must be stored before the reload, because the coroutine reads _timeline.value.days
        // when it starts.
        _timeline.value = _timeline.value.copy(days = days)
        reloadTimeline()
    }

    private fun reloadTimeline() {
        // Without this cancel, a slower earlier reload could finish last and overwrite the newly
        // chosen period.
        reload?.cancel()
        reload = viewModelScope.launch {
            val days = _timeline.value.days
            val toDate = LocalDate.now()
            // The range is inclusive of today. For example, days = 7 with today on the 10th gives
            // the 4th to the 10th, and days = 1 gives only today.
            val fromDate = toDate.minusDays(days - 1)
            val medications = repo.medicationsWithCancelled(petId)
            // Counts only TAKEN intakes per medication id within the range.
            val taken = repo.intakesInRange(petId, fromDate, toDate)
                .filter { it.status == IntakeStatus.TAKEN }
                .groupingBy { it.medicationId }.eachCount()
            // Cancelled medications are included too; a medication with no taken intakes gets a
            // count of 0.
            val courses = medications.map { 
                Course(
                    name = it.name,
                    from = it.startDate,
                    to = it.endDate,
                    doseText = it.doseText,
                    critical = it.critical,
                    takenCount = taken[it.id] ?: 0,
                    // Дата отмены, если назначение удалено.
                    cancelledAt = it.sync.deletedAt?.let { ts -> Charting.toLocalDate(ts) }
                )
            }
            // The whole state is replaced, carrying the days value read at the start of this run.
            _timeline.value = TimelineState(
                days = days,
                from = fromDate,
                to = toDate,
                label = Periods.title(fromDate, toDate, toDate),
                rows = MedTimeline.rows(courses, fromDate, toDate),
                ticks = MedTimeline.ticks(fromDate, toDate)
            )
        }
    }

    /**
     * Status defaults to TAKEN; any other status is passed to the repository the same way.
     */
    fun confirm(dose: ScheduledDose, status: IntakeStatus = IntakeStatus.TAKEN) {
        viewModelScope.launch { repo.confirmDose(dose, status) }
    }

    fun undo(dose: ScheduledDose) {
        // The intake to undo is identified by medication id, due time and slot.
        viewModelScope.launch { repo.undoDose(dose.medication.id, dose.dueAt, dose.slot) }
    }

    fun save(medication: Medication) {
        viewModelScope.launch {
            repo.saveMedication(medication)
            // Новый приём сразу получает свои будильники.
            MedicationAlarms.rescheduleNow(Graph.appContext)
            // The calls run in order, so alarms and the timeline see the saved medication. The
            // state flow updates on its own through observeMedications.
            reloadTimeline()
        }
    }

    fun delete(medication: Medication) {
        viewModelScope.launch {
            repo.deleteMedication(medication)
            MedicationAlarms.rescheduleNow(Graph.appContext)
            reloadTimeline()
        }
    }

    /** Пресет времён приёмов от утреннего времени. */
    fun configureSlotsFromMorning(morning: LocalTime) {
        viewModelScope.launch {
            slotTimeStore.configureFromMorning(morning)
            // The timeline is not reloaded here; state picks up new times through
            // slotTimeStore.schedule.
            MedicationAlarms.rescheduleNow(Graph.appContext)
        }
    }

    /** Правка времени приёма в настройках. */
    fun setSlotTime(slot: DoseSlot, time: LocalTime) {
        viewModelScope.launch {
            slotTimeStore.set(slot, time)
            MedicationAlarms.rescheduleNow(Graph.appContext)
        }
    }

    companion object {
        /**
         * The factory captures petId because the constructor requires it.
         */
        fun factory(petId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { MedicationsViewModel(petId) }
        }
    }
}
