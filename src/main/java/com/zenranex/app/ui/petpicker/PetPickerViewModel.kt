package com.zenranex.app.ui.petpicker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.net.SharingApi
import com.zenranex.app.domain.Reminders
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.zalravik.protocol.PendingInvite
import ru.zalravik.protocol.TransferView

class PetPickerViewModel : ViewModel() {

    private val repo = Graph.repository

    /**
     * WhileSubscribed(5_000) keeps the upstream alive 5 seconds after the last collector leaves,
     * so a quick resubscribe reuses it.
     */
    val pets: StateFlow<List<Pet>> = repo.observePets()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Ids питомцев, для которых [Reminders.forPet] по их собственным
     * процедурам выдаёт хотя бы одно напоминание.
     */
    val petsWithReminders: StateFlow<Set<Long>> = combine(
        repo.observePets(),
        repo.observeAllTreatments(),
    ) { allPets, treatments ->
        allPets.filter { pet ->
            Reminders.forPet(pet, treatments.filter { it.petId == pet.id }).isNotEmpty()
        }.mapTo(HashSet()) { it.id }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    /**
     * Ids питомцев с активными лекарствами; пересчитывается и при каждом
     * изменении списка питомцев.
     */
    val petsWithMedications: StateFlow<Set<Long>> = combine(
        repo.observePetsWithActiveMedications().stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            emptyList(),
        ),
        repo.observePets(),
    ) { medicated, _ ->
        medicated.toHashSet()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptySet())

    private val _invites = MutableStateFlow<List<PendingInvite>>(emptyList())
    val invites = _invites.asStateFlow()

    /**
     * Уведомления о часах телефона из инбокса; сбрасываются через
     * [clockNoticesSeen].
     */
    private val _clockNotices = MutableStateFlow<List<String>>(emptyList())
    val clockNotices = _clockNotices.asStateFlow()

    /**
     * Передачи питомцев, ожидающие приёма на этом устройстве.
     */
    private val _transfers = MutableStateFlow<List<TransferView>>(emptyList())
    val transfers = _transfers.asStateFlow()

    init {
        // The inbox is fetched only once, at creation; after that it changes only through the
        // methods below.
        viewModelScope.launch { reloadInbox() }
    }

    /**
     * Загружает инбокс одним запросом и обновляет приглашения, уведомления
     * о часах и передачи.
     */
    private suspend fun reloadInbox() {
        // A single load sets all three lists from one snapshot, so they stay consistent with each
        // other.
        val view = Graph.inbox.load()
        _invites.value = view.invitations
        _clockNotices.value = view.clockNotices
        _transfers.value = view.transfers
    }

    /**
     * Принимает передачу питомца через [SharingApi]; если ответ пришёл без
     * инбокса, инбокс перезагружается целиком.
     */
    fun acceptTransfer(petUuid: String) {
        viewModelScope.launch {
            val reload = SharingApi(Graph.api).acceptTransfer(petUuid)
            // A non-null reply replaces only the transfers; invites and clock notices keep their
            // old values until the next full reload.
            if (reload != null) _transfers.value = reload.transfers else reloadInbox()
        }
    }

    /**
     * Сразу очищает уведомления о часах локально и отмечает их прочитанными
     * в инбоксе.
     */
    fun clockNoticesSeen() {
        // Cleared before the request, so notices vanish at once; if marking them read fails, they
        // stay hidden here until the next reloadInbox.
        _clockNotices.value = emptyList()
        viewModelScope.launch { Graph.inbox.markClockNoticesRead() }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { PetPickerViewModel() }
        }
    }
}
