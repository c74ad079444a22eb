package com.zenranex.app.ui.activity

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.data.activity.ActiveSession
import com.zenranex.app.domain.activity.ActivityRecorder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The session lives in Graph, not in this ViewModel; this only exposes the
 * ongoing session.
 */
class ActivitySessionViewModel : ViewModel() {

    private val context = Graph.appContext

    val session: StateFlow<ActiveSession?> = Graph.activitySessions.state

    /** Elapsed milliseconds of the session, refreshed once a second. */
    private val _elapsed = MutableStateFlow(session.value?.elapsedMillis() ?: 0L)
    val elapsed: StateFlow<Long> = _elapsed.asStateFlow()

    /** Everyone ever in this session, with display info resolved. */
    val participants: StateFlow<List<SessionPet>> = session.map { s ->
        s?.pets.orEmpty().mapNotNull { part ->
            Graph.repository.getPet(part.petId)?.let {
                SessionPet(part.petId, it.name, it.photoHash, part)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Name of the pet when the session has exactly one participant. */
    val petName: StateFlow<String?> = participants
        .map { it.singleOrNull()?.name }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        viewModelScope.launch {
            while (true) {
                // Read from the session on every tick, so it drops to 0 once the session is gone;
                // the loop stops only when viewModelScope is cancelled.
                _elapsed.value = session.value?.elapsedMillis() ?: 0L
                delay(1_000)
            }
        }
    }

    /** Ends the whole session and passes the recorder's result (the first saved record id) to [onDone]. */
    fun finish(onDone: (Long?) -> Unit) {
        viewModelScope.launch {
            val recordId = ActivityRecorder.finish(context)
            // If the ViewModel is cleared before the recorder returns, the launch is cancelled and
            // onDone never runs.
            onDone(recordId)
        }
    }

    /**
     * Takes one pet out of the session. If nobody is left, the whole session
     * ends and [onAllDone] fires.
     */
    fun leave(petId: Long, onAllDone: () -> Unit) {
        viewModelScope.launch {
            // A false result means no participant is left, so the session is over.
            if (!ActivityRecorder.leave(context, petId)) {
                onAllDone()
            }
        }
    }

    fun setPaused(petId: Long, paused: Boolean) {
        ActivityRecorder.setPaused(petId, paused)
    }

    /** Stops the whole session. */
    fun cancel() = ActivityRecorder.cancel(context)

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer { ActivitySessionViewModel() }
        }
    }
}
