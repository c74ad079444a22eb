/*
 * Exposes one pet and its treatment records to a Compose screen and passes edits on to the
 * repository. The pet and treatment streams come from the repository and are held as StateFlows
 * that keep running for 5 seconds after the last collector leaves; summaries and reminders are
 * derived from them. Edit state lives in Compose MutableState, and every write runs as a coroutine
 * in viewModelScope that the caller does not wait for.
 */
package com.zenranex.app.ui.treatments

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import com.zenranex.app.data.repo.PetRepository
import com.zenranex.app.domain.Reminders
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.zalravik.shared.Reminder
import ru.zalravik.shared.TreatmentType

class TreatmentsViewModel(private val petId: Long) : ViewModel() {

    private val repo: PetRepository = Graph.repository

    val pet: StateFlow<Pet?> = repo.observePet(petId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val treatments: StateFlow<List<Treatment>> = repo.observeTreatments(petId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Gives one entry per TreatmentType, in enum order, even for types with no records. For
     * example, records of one type dated 1 and 3 give items [3, 1] and last 3, while types with no
     * records give null and an empty list.
     */
    val summaries: StateFlow<List<TypeSummary>> = treatments
        .map { list ->
            TreatmentType.entries.map { type ->
                val items = list.filter { it.type == type }.sortedByDescending { it.date }
                TypeSummary(type, items.firstOrNull(), items)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Stays empty while the pet is null, so no reminders appear until the pet loads.
     */
    val reminders: StateFlow<List<Reminder>> = combine(treatments, pet) { list, pet ->
        pet?.let { Reminders.forPet(it, list) } ?: emptyList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Запись лечения, открытая на редактирование. */
    val editing: MutableState<Treatment?> = mutableStateOf(null)

    /** Тип, с которым открывается новая запись. */
    val presetType: MutableState<TreatmentType?> = mutableStateOf(null)

    fun save(treatment: Treatment) {
        // Puts this screen's pet id on the record, whatever id it carried before.
        viewModelScope.launch { repo.saveTreatment(treatment.copy(petId = petId)) }
    }

    fun delete(treatment: Treatment) {
        viewModelScope.launch { repo.deleteTreatment(treatment) }
    }

    fun restore(treatment: Treatment) {
        viewModelScope.launch { repo.restoreTreatment(treatment) }
    }

    /** Нет ли ещё ни одной записи этого типа. */
    fun isFirstOfType(type: TreatmentType): Boolean =
        treatments.value.none { it.type == type }

    /**
     * Reads the current snapshot. Returns null when no record has this type, and on equal dates
     * returns the record that comes first in the list.
     */
    fun lastOfType(type: TreatmentType): Treatment? =
        treatments.value.filter { it.type == type }.maxByOrNull { it.date }

    companion object {
        fun factory(petId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { TreatmentsViewModel(petId) }
        }
    }
}
