/*
 * Draws a full-width outlined button as a lazy-grid item that opens the navigation drawer when
 * tapped. Because DrawerState.open() suspends, the click launches it in the CoroutineScope held by
 * this class rather than running it inline.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenranex.app.ui.theme.accentOutline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DrawerOpenButton(
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The invoke parameter is also called scope, so this.scope is needed to reach the
        // CoroutineScope field. Without it the name would resolve to the LazyGridItemScope, which
        // has no launch.
        OutlinedButton(
            onClick = { this.scope.launch { drawerState.open() } },
            shape = RoundedCornerShape(14.dp),
            colors =
            ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.primary,
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.accentOutline),
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp).height(48.dp),
        ) { Text("Показать ещё ▾") }
    }
}
