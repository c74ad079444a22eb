/*
 * Shows a sync icon button only while the token flow from Graph.tokens holds a non-null value.
 * Tapping it calls Graph.syncTrigger.now(). While syncTrigger.running is true, the button is
 * disabled and its icon spins. Both flows are collected with lifecycle awareness, so the button
 * recomposes whenever either one changes.
 */
package com.zenranex.app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.zenranex.app.Graph

/**
 * Кнопка синхронизации с сервером: вращается, пока идёт обмен,
 * и неактивна во время него. Показывается только после входа — в локальном режиме
 * (без токена) кнопки нет.
 */
@Composable
fun SyncButton(modifier: Modifier = Modifier) {
    val token by Graph.tokens.token.collectAsStateWithLifecycle()
    // Returning here means the infinite transition below is never created while logged out, so no
    // animation runs without a token.
    if (token == null) return
    val running by Graph.syncTrigger.running.collectAsStateWithLifecycle()

    val transition = rememberInfiniteTransition(label = "sync")
    // The icon makes one full turn every 1100 ms, with linear easing and a restart at 0, so it
    // spins at a steady rate. The angle is applied only while running; otherwise the icon rests at
    // 0 degrees.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "angle",
    )

    IconButton(onClick = { Graph.syncTrigger.now() }, enabled = !running, modifier = modifier) {
        Icon(
            imageVector = AppIcons.sync,
            contentDescription = if (running) "Идёт обмен с сервером" else "Обменяться с сервером",
            modifier = Modifier.rotate(if (running) angle else 0f),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
