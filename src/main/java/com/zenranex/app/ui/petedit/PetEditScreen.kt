/*
 * Renders the create-or-edit form for one pet profile and hands every user action to
 * PetEditViewModel. The screen collects two flows from the model: the form state and an optional
 * bitmap to crop. Each field shows a value from the state and sends edits back through a matching
 * setter on the model. A chosen photo goes from the system picker to model.pickPhoto, then to the
 * crop sheet while cropSource holds a bitmap, and ends in applyCrop or cancelCrop. The screen
 * leaves through onSaved when state.saved gets an id, or through onDeleted, which is passed into
 * model.delete.
 */
package com.zenranex.app.ui.petedit

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zenranex.app.data.entity.Sex
import com.zenranex.app.ui.common.DateField
import com.zenranex.app.ui.common.DropdownField
import com.zenranex.app.ui.common.PhotoCropSheet
import com.zenranex.app.ui.common.rememberInternalFile
import ru.zalravik.shared.Species

/**
 * The ViewModel key includes petId, so each pet gets its own instance in the store. For example,
 * petId 7 uses the key "pet_edit_7" and does not reuse the state of another pet. The factory
 * receives the same petId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PetEditScreen(
    petId: Long,
    onSaved: (Long) -> Unit,
    onDeleted: () -> Unit,
    onBack: () -> Unit,
    model: PetEditViewModel = viewModel(key = "pet_edit_$petId", factory = PetEditViewModel.factory(petId)),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // form stops updating in the background.
    val state by model.state.collectAsStateWithLifecycle()
    val cropSource by model.cropSource.collectAsStateWithLifecycle()
    // The picker returns a null uri when the user dismisses it without choosing, and that case
    // does nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) model.pickPhoto(uri) }

    // The effect is keyed on state.saved, so it runs again only when that value changes. A
    // non-null id calls onSaved once for each new value, and recomposing with the same id does not
    // navigate again.
    LaunchedEffect(state.saved) {
        state.saved?.let { onSaved(it) }
    }

    // The crop sheet stays composed for as long as the model exposes a bitmap. Confirming or
    // cancelling is handed back to the model.
    cropSource?.let { bitmap ->
        PhotoCropSheet(bitmap = bitmap, onCancel = model::cancelCrop, onConfirm = model::applyCrop)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = if (state.isNew) "Новый питомец" else "Питомец",
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
                actions = {
                    if (state.owner && !state.isNew) {
                        // Delete appears only to owners of a profile that already exists. The
                        // button is disabled while deleting so a second tap cannot start another
                        // request. onDeleted goes to the model, so the model decides when to leave
                        // the screen.
                        IconButton(
                            onClick = { model.delete(onDeleted) },
                            enabled = !state.isDeleting,
                        ) {
                            // While deleting, a small spinner takes the place of the trash icon
                            // inside the same button.
                            if (state.isDeleting) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Icon(
                                    Icons.Filled.DeleteOutline,
                                    contentDescription = "Удалить профиль",
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A tappable 120dp circle serves as the avatar. A tap opens the system media
                // picker, limited to images by ImageOnly.
                Box(
                    modifier = Modifier
                        .size(120.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer)
                        .clickable {
                            photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // rememberInternalFile turns the stored photo hash into a file. When it yields
                    // null, only the add-photo icon shows.
                    val photoFile = rememberInternalFile(state.photoHash)
                    // The icon is drawn first and the image is stacked over it in the Box, so the
                    // icon stays visible until a photo covers it.
                    Icon(Icons.Filled.AddAPhoto, contentDescription = "Добавить фото", tint = MaterialTheme.colorScheme.onPrimaryContainer)
                    if (photoFile != null) {
                        AsyncImage(
                            model = photoFile,
                            contentDescription = "Фото питомца",
                            modifier = Modifier.size(120.dp),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
            // "Убрать фото" appears only when photoHash is neither null nor blank. Otherwise a
            // plain 8dp gap takes its place.
            if (!state.photoHash.isNullOrBlank()) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    TextButton(onClick = model::removePhoto) { Text("Убрать фото") }
                }
            } else {
                Spacer(Modifier.height(8.dp))
            }
            Spacer(Modifier.height(8.dp))
            // The name is a single-line field that sends every keystroke to model.setName.
            OutlinedTextField(
                value = state.name,
                onValueChange = model::setName,
                label = { Text("Кличка") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // The species list offers every Species entry and shows each one by its title.
            DropdownField(
                label = "Вид",
                options = Species.entries,
                selected = state.species,
                labelOf = { it.title },
                onSelect = model::setSpecies,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = state.breed,
                onValueChange = model::setBreed,
                label = { Text("Порода") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            // The sex picker works the same way as the species picker, but over Sex.entries.
            DropdownField(
                label = "Пол",
                options = Sex.entries,
                selected = state.sex,
                labelOf = { it.title },
                onSelect = model::setSex,
            )
            Spacer(Modifier.height(12.dp))
            // The birth date is chosen through the shared DateField and sent to
            // model.setBirthDate.
            DateField(
                label = "Дата рождения",
                value = state.birthDate,
                onChange = model::setBirthDate,
            )
            Spacer(Modifier.height(12.dp))
            // The note is not single-line and starts two lines tall, so longer text fits.
            OutlinedTextField(
                value = state.note,
                onValueChange = model::setNote,
                label = { Text("Заметка") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(24.dp))

            // Owners get the save button. Everyone else gets a note explaining who controls the
            // profile.
            if (state.owner) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Whether the button is enabled follows canSave as computed by the model.
                    // While saving, a spinner replaces the label, and the label changes between
                    // new and existing profiles.
                    Button(onClick = model::save, enabled = state.canSave) {
                        if (state.isSaving) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        else Text(if (state.isNew) "Сохранить" else "Сохранить изменения")
                    }
                }
            } else {
                // When sharedBy is null, a generic phrase ("другому человеку", to another person)
                // stands in for the owner's name in the sentence below.
                val owner = state.sharedBy ?: "другому человеку"
                Text(
                    text = "Профиль принадлежит $owner. " +
                        "Вы можете вести дневник здоровья, а кличку, вид и снимок меняет владелец.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This bottom gap keeps the last element clear of the screen edge when the column is
            // scrolled to the end.
            Spacer(Modifier.height(32.dp))
        }
    }
}
