/*
 * Shows a card offering a new app release, driven by the `offer` flow of `Graph.updates`. The
 * composable asks `updates` to refresh once on entering composition and draws nothing while
 * `offer` is null. With an offer, "Download" turns the release into a URL through
 * `updates.downloadUrl` and hands it to the system as a view intent, and "Not now" passes the same
 * release to `updates.dismiss`.
 */
package com.zenranex.app.ui.common

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenranex.app.Graph

/**
 * Карточка «вышла новая версия» с [Graph.updates]: «Скачать» открывает ссылку на APK
 * в браузере, «Не сейчас» скрывает именно этот выпуск. Без предложения ничего не рисует.
 */
@Composable
fun UpdateNotice(modifier: Modifier = Modifier) {
    val updates = Graph.updates
    // Each new value of `offer` recomposes the card, and null removes it. Collection pauses while
    // the lifecycle is below STARTED, so changes made in the background reach the card when it
    // becomes visible again.
    val offer by updates.offer.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Where the notice is shown, the server is asked; Updates itself keeps it to once per 6 h.
    LaunchedEffect(Unit) { updates.refresh() }
    // The effect is declared before this early return, so the refresh still starts when there is
    // no offer yet. Moving it below the return would mean a missing offer is never fetched from
    // here.
    val release = offer ?: return
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                "Вышла новая версия приложения",
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = {
                    runCatching {
                        // Failures such as no app being able to handle the URL are swallowed by
                        // `runCatching`, so the tap then does nothing instead of crashing.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updates.downloadUrl(release))))
                    }
                }) { Text("Скачать") }
                // The dismissed release is the exact object currently rendered.
                TextButton(onClick = { updates.dismiss(release) }) { Text("Не сейчас") }
            }
        }
    }
}
