/*
 * Draws the section header as a grid item. Its action opens the drawer.
 */
package com.zenranex.app.ui.dashboard

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SectionHeaderItem(
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(lazyGridScope: LazyGridItemScope) {
        // open() suspends, so it is launched in scope. The lambda is remembered and is rebuilt
        // only when scope or drawerState changes.
        val onClick = remember<() -> Unit>(scope, drawerState) { { scope.launch { drawerState.open() } } }
        SectionHeader(
            title = "Все показатели",
            actionLabel = "Изменить",
            onAction = onClick,
        )
    }
}
