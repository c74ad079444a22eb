package com.zenranex.app.ui.petedit

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.zenranex.app.Graph
import com.zenranex.app.data.PhotoStore
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Sex
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.zalravik.shared.Species

class PetEditViewModel(private val petId: Long) : ViewModel() {

    /**
     * An id of 0 marks a new pet; any other id loads that pet below. If it is not found, the
     * defaults stay with isNew false.
     */
    private val _state = MutableStateFlow(PetEditState(isNew = petId == 0L))
    val state: StateFlow<PetEditState> = _state.asStateFlow()

    /** Изображение, находящееся в окне обрезки (живёт до apply/cancel). */
    private val _cropSource = MutableStateFlow<Bitmap?>(null)
    val cropSource: StateFlow<Bitmap?> = _cropSource.asStateFlow()

    /** The photo of the stored pet: its file is deleted only once the pet is saved without it. */
    private var storedPhoto: String? = null

    init {
        if (petId != 0L) {
            viewModelScope.launch {
                Graph.repository.getPet(petId)?.let { p ->
                    storedPhoto = p.photoHash
                    _state.value = PetEditState(
                        id = p.id,
                        name = p.name,
                        species = p.species,
                        breed = p.breed.orEmpty(),
                        sex = p.sex,
                        birthDate = p.birthDate,
                        photoHash = p.photoHash,
                        note = p.note.orEmpty(),
                        isNew = false,
                        owner = p.owner,
                        sharedBy = p.sharedBy,
                    )
                }
            }
        }
    }

    fun setName(v: String) = _state.update { it.copy(name = v) }
    fun setSpecies(v: Species) = _state.update { it.copy(species = v) }
    fun setBreed(v: String) = _state.update { it.copy(breed = v) }
    fun setSex(v: Sex) = _state.update { it.copy(sex = v) }
    fun setBirthDate(v: LocalDate) = _state.update { it.copy(birthDate = v) }
    fun setNote(v: String) = _state.update { it.copy(note = v) }

    // -- Фото: выбор → обрезка 1:1 → сохранение -------------------------------

    /** Загрузить выбранное фото и открыть окно обрезки. */
    fun pickPhoto(uri: Uri) {
        viewModelScope.launch {
            _cropSource.value = PhotoStore.loadForEditing(Graph.appContext, uri)
        }
    }

    /** Прервать обрезку — фото не меняется. */
    fun cancelCrop() {
        _cropSource.value?.recycle()
        _cropSource.value = null
    }

    /** Применить обрезку: [srcLeft]/[srcTop]/[side] — координаты квадрата в пикселях исходного фото. */
    fun applyCrop(srcLeft: Int, srcTop: Int, side: Int) {
        // The bitmap is taken out before launching so the coroutine works on the image shown when
        // the crop was applied; the crop window closes at once, so a second tap or cancelCrop
        // finds nothing to save or recycle. With no crop open this does nothing.
        val src = _cropSource.value ?: return
        _cropSource.value = null
        viewModelScope.launch {
            val newHash = PhotoStore.saveSquare(Graph.appContext, src, srcLeft, srcTop, side)
            if (newHash != null) {
                val old = _state.value.photoHash
                _state.update { it.copy(photoHash = newHash) }
                // The old file is deleted only after the state points at the new hash, and never
                // when both hashes match; the stored pet's photo waits for save().
                if (old != null && old != newHash && old != storedPhoto) PhotoStore.delete(Graph.appContext, old)
            }
            // Recycled only after saveSquare has finished reading it. This also runs when saving
            // failed, and the photo stays unchanged.
            src.recycle()
        }
    }

    fun removePhoto() {
        val old = _state.value.photoHash
        _state.update { it.copy(photoHash = null) }
        // A photo cropped on this screen is removed right away; the stored pet's photo when save()
        // runs, so leaving without saving keeps it.
        if (old != storedPhoto) PhotoStore.delete(Graph.appContext, old)
    }

    // -- Сохранение -----------------------------------------------------------

    fun save() {
        // A snapshot is taken before launching, so edits made after save() is called are not
        // written.
        val s = _state.value
        if (!s.canSave) return
        _state.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            val pet = Pet(
                id = s.id,
                name = s.name.trim(),
                species = s.species,
                breed = s.breed.trim().ifBlank { null },
                sex = s.sex,
                birthDate = s.birthDate,
                photoHash = s.photoHash,
                note = s.note.trim().ifBlank { null },
            )
            // Existing pets keep their id; createPet returns the id assigned to the new pet.
            val id = if (!s.isNew) {
                Graph.repository.updatePet(pet)
                pet.id
            } else {
                Graph.repository.createPet(pet)
            }
            Graph.prefs.lastPetId = id
            if (storedPhoto != s.photoHash) PhotoStore.delete(Graph.appContext, storedPhoto)
            _state.update { it.copy(saved = id, isSaving = false) }
        }
    }

    fun delete(onDone: () -> Unit) {
        val s = _state.value
        // A new pet has nothing stored, so onDone is not called.
        if (s.isNew) return
        _state.update { it.copy(isDeleting = true) }
        viewModelScope.launch {
            Graph.repository.getPet(s.id)?.let { p ->
                Graph.repository.requestDeletePet(p)
            }
            // Runs even when the pet was not found.
            onDone()
        }
    }

    override fun onCleared() {
        // Frees the bitmap if the screen closes while the crop window is open.
        _cropSource.value?.recycle()
        _cropSource.value = null
        super.onCleared()
    }

    companion object {
        fun factory(petId: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { PetEditViewModel(petId) }
        }
    }
}
