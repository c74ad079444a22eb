/*
 * Draws the account screen from two flows of AccountViewModel: `state`, which holds the screen
 * data, and `consent`, which is non-null while a consent dialog is pending. Every button and
 * switch calls straight back into the model. Sign-in runs in this order: a provider button calls
 * askConsent, the dialog's onAgree calls agreeAndStart, and any URL it returns opens in a Custom
 * Tab. On each ON_RESUME, cancelWaiting clears the waiting state left by a trip to the browser.
 * The private composables below keep no state of their own: they get plain values and callbacks
 * and report taps upward.
 */
package com.zenranex.app.ui.account

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date
import ru.zalravik.protocol.ProviderView

/** Account screen: sign-in, sync and app settings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    model: AccountViewModel = viewModel(),
) {
    // Collection stops while the screen is below STARTED and resumes on return. Each new value
    // recomposes the screen, and every field read below comes from the latest snapshot.
    val state by model.state.collectAsStateWithLifecycle()
    // Kept separate from `state`, so the dialog depends only on this value. Its content is passed
    // to ConsentDialog unchanged as `which`.
    val consent by model.consent.collectAsStateWithLifecycle()
    // Read during composition so the onAgree lambda can launch the Custom Tab later, outside
    // composition.
    val context = LocalContext.current
    // Back from the browser without a sign-in: the spinner goes and the buttons work again.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.cancelWaiting() }
    // Scaffold's inner padding is applied before verticalScroll, so the content scrolls below the
    // top bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The two branches are exclusive. Clash cards and the sync block appear only when
            // signed in, and the provider buttons only when signed out.
            if (state.signedIn) {
                SignedIn(state.email, onSignOut = model::signOut)
                // While there are name clashes, they are shown in place of the sync block.
                state.clashes.forEach { clash ->
                    NameClashCard(
                        clash = clash,
                        onSame = { model.mergeClash(clash) },
                        onDifferent = { name -> model.renameClash(clash, name) },
                    )
                }
                // The sync block stays hidden while even one clash is listed. It comes back once
                // mergeClash or renameClash has left `clashes` empty.
                if (state.clashes.isEmpty()) {
                    Sync(
                        syncing = state.syncing,
                        syncReport = state.syncReport,
                        clockWarning = state.clockWarning,
                        lastSyncMillis = state.lastSyncMillis,
                        onSync = model::synchronize,
                    )
                }
            } else {
                // The tapped provider's `name` string, not its display title, is what reaches
                // askConsent.
                SignedOut(waiting = state.waiting, providers = state.providers, onSignIn = model::askConsent)
            }
            // The dialog sits after both branches, so it can show whether or not the user is
            // signed in. If agreeAndStart returns null, no browser opens. Decline and plain
            // dismissal both call dismissConsent, so closing the dialog counts as declining.
            consent?.let { which ->
                ConsentDialog(
                    which = which,
                    onAgree = {
                        val url = model.agreeAndStart()
                        if (url != null) CustomTabsIntent.Builder()
                            .setShowTitle(true)
                            .build()
                            .launchUrl(context, Uri.parse(url))
                    },
                    onDecline = model::dismissConsent,
                    onRetry = model::retryConsent,
                    onDismiss = model::dismissConsent,
                )
            }
            // Shown in both branches, always below the account blocks.
            QuietReminderSetting(
                checked = state.quietReminder,
                onCheckedChange = model::setQuietReminder,
            )
            // Drawn last, in either branch, whenever `notice` is non-null. For example, signed out
            // with a notice gives: provider buttons, reminder switch, then this card.
            state.notice?.let { text ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    ),
                ) { Text(text, Modifier.padding(14.dp)) }
            }
        }
    }
}

/**
 * Takes no action itself. A null email shows a fixed placeholder line, and the button only calls
 * onSignOut, under a note saying the diary stays on the device.
 */
@Composable
private fun SignedIn(email: String?, onSignOut: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Вход выполнен", style = MaterialTheme.typography.titleMedium)
        Text(email ?: "почта не указана", style = MaterialTheme.typography.bodyLarge)
        Text(
            "Данные этого устройства могут храниться ещё и на сервере: тогда они " +
                "видны на сайте и переживут смену телефона.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onClick = onSignOut) { Text("Выйти") }
        Text(
            "Выход не удаляет дневник с устройства.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows, from top to bottom: last-sync time, spinner or button, optional report, and optional
 * clock warning card. All of these come from the caller's state.
 */
@Composable
private fun Sync(
    syncing: Boolean,
    syncReport: String?,
    clockWarning: String?,
    lastSyncMillis: Long,
    onSync: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalDivider()
        Text("Обмен с сервером", style = MaterialTheme.typography.titleMedium)
        // A value of 0 means no sync has happened yet. Any other value is formatted with the
        // device's default locale and time zone in SHORT date and SHORT time style.
        Text(
            if (lastSyncMillis == 0L) "Обмена ещё не было."
            else "Последний раз: " +
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT,
                ).format(Date(lastSyncMillis)),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // While `syncing` is true, the spinner takes the button's place, so a second sync cannot
        // be started from this screen until it ends.
        if (syncing) {
            CircularProgressIndicator()
        } else {
            Button(onClick = onSync) { Text("Синхронизировать сейчас") }
        }
        syncReport?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // The card pairs the model's message with fixed advice to correct the device clock,
        // because new entries would otherwise get a wrong time.
        clockWarning?.let { message ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        message,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Новые записи получат неверное время. Поправьте часы в " +
                            "настройках устройства — лучше включить их сверку по сети.",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * A button's label uses `provider.title`, while its callback passes `provider.name`. With an empty
 * `providers` list, no sign-in button appears at all.
 */
@Composable
private fun SignedOut(
    waiting: Boolean,
    providers: List<ProviderView>,
    onSignIn: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Вход не выполнен", style = MaterialTheme.typography.titleMedium)
        Text(
            "Приложение работает и без учётной записи — дневник лежит на этом " +
                "устройстве. Вход нужен, чтобы те же записи были на сайте и не " +
                "потерялись вместе с телефоном.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            "Просим только адрес почты — его сообщает Яндекс. Пароль вводится в " +
                "браузере, приложение его не видит.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // While waiting, the spinner shows and every provider button is disabled. The ON_RESUME
        // handler in AccountScreen calls cancelWaiting, which is what lets the user try again
        // after leaving the browser without signing in.
        if (waiting) {
            CircularProgressIndicator()
            Text(
                "Ждём возврата из браузера…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The first provider gets a filled button, the rest outlined ones.
        providers.forEachIndexed { index, provider ->
            if (index == 0) {
                // For example, providers [A, B, C] give one filled button for A, then outlined
                // buttons for B and C, each filling the width.
                Button(
                    onClick = { onSignIn(provider.name) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !waiting,
                ) { Text("Войти через ${provider.title}") }
            } else {
                OutlinedButton(
                    onClick = { onSignIn(provider.name) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !waiting,
                ) { Text("Войти через ${provider.title}") }
            }
        }
    }
}

/**
 * The switch shows only `checked` and holds no state of its own. A toggle just calls
 * onCheckedChange, so the switch moves only after `state.quietReminder` changes.
 */
@Composable
private fun QuietReminderSetting(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Приложение", style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the two texts all the width the switch leaves free, which keeps the
            // switch at the row's end even when the description wraps.
            Column(Modifier.weight(1f)) {
                Text("Напоминать в спокойные дни", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Раз в неделю, если за это время в дневнике ничего не менялось — " +
                        "ни здесь, ни на сайте.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}
