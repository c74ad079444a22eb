/*
 * Draws a round pet avatar. The Pet overload passes the name and photoHash to the general
 * overload, which asks rememberInternalFile for a file. If a file comes back, the photo is shown
 * cropped to the circle; otherwise the first letter of the name is drawn on the container colour.
 */
package com.zenranex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zenranex.app.data.entity.Pet

/** Круглый аватар питомца. */
@Composable
fun PetAvatar(pet: Pet, size: Dp) {
    // This overload only unpacks the Pet, so both versions look the same.
    PetAvatar(name = pet.name, photoHash = pet.photoHash, size = size)
}

/** Круглый аватар: снимок из files/photos/<hash>.jpg, а без него — первая буква клички. */
@Composable
fun PetAvatar(name: String, photoHash: String?, size: Dp) {
    // A null result selects the letter fallback below.
    val photoFile = rememberInternalFile(photoHash)
    // The background colour shows behind the letter, and the clip also crops the photo to the
    // circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        if (photoFile != null) {
            AsyncImage(
                model = photoFile,
                contentDescription = "Фото: $name",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The name is trimmed before its first character is uppercased, so a blank name shows
            // no letter. The font is 0.42 of the size, so a 48 dp avatar gets about 20.2 sp.
            Text(
                text = name.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = MaterialTheme.typography.titleMedium,
                fontSize = (size.value * 0.42f).sp,
            )
        }
    }
}
