/*
 * Builds today's dose list for every pet that accepts data, either for one slot or for the whole
 * day. It marks which doses already have a recorded intake and what window state each one is in,
 * then publishes the result as DoseConfirmState. toggle writes or removes an intake and then calls
 * reload, so the screen is rebuilt from the repository.
 */
package com.zenranex.app.ui.doses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.domain.MedicationSchedule
import com.zenranex.app.domain.key
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.zalravik.shared.DoseSlot
import ru.zalravik.shared.DoseWindow
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Экран подтверждения приёма.
 * slot == null → показать все дозы дня; иначе только этот приём.
 */
class DoseConfirmViewModel(private val slot: DoseSlot?) : ViewModel() {

    private val repo = Graph.repository
    /**
     * Starts with loading = true, so isEmpty stays false and the empty text is not shown before
     * the first reload finishes.
     */
    private val _state = MutableStateFlow(DoseConfirmState(slot = slot))
    val state: StateFlow<DoseConfirmState> = _state.asStateFlow()

    init { reload() }

    fun reload() {
        viewModelScope.launch {
            val today = LocalDate.now()
            val slotTimes = Graph.slotTimes.all()
            val pets = repo.petsAcceptingData()
            val petSections = pets.mapNotNull { pet ->
                val schedule = repo.medicationsFor(pet.id)
                val dues = if (slot != null) {
                    MedicationSchedule.dosesInSlot(schedule, today, slot, slotTimes)
                } else {
                    MedicationSchedule.dosesOn(schedule, today, slotTimes)
                }
                // Pets with nothing due are dropped, so an empty pets list means no pet has a dose
                // due.
                if (dues.isEmpty()) return@mapNotNull null
                val intakes = repo.intakesInRange(pet.id, today, today)
                // Intakes are read for today only, the same single-day range as the dues, and are
                // matched to dues by key through a hash set.
                val taken = intakes.map { it.key() }.toHashSet()
                val items = dues.map { due ->
                    val t = DoseWindow.stateOf(due.slot, due.date.atTime(due.at), LocalDateTime.now())
                    DoseItem(dose = due, taken = due.key() in taken, state = t)
                }
                PetDoses(pet, items)
            }
            _state.value = DoseConfirmState(slot = slot, pets = petSections, loading = false)
        }
    }

    /** Отметить приём или снять отметку. Отметить можно только подтверждаемую дозу. */
    fun toggle(item: DoseItem) {
        // Any taken dose can be undone. A new mark needs confirmable, otherwise the tap is
        // ignored.
        if (!item.taken && !item.confirmable) return
        viewModelScope.launch {
            if (item.taken) repo.undoDose(item.dose.medication.id, item.dose.dueAt, item.dose.slot)
            else repo.confirmDose(item.dose)
            // Reloading after the write rebuilds the whole state from storage instead of changing
            // the single item in place.
            reload()
        }
    }

    companion object {
        fun factory(slot: DoseSlot?): ViewModelProvider.Factory = viewModelFactory {
            initializer { DoseConfirmViewModel(slot) }
        }
    }
}
