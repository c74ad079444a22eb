/*
 * Grid-item content for one pending invite: it looks the invite up by position and draws it as an
 * invite tile, so an index outside invites throws.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.zalravik.protocol.PendingInvite

@Composable
internal fun LazyGridItemScope.InviteItemContent(
    index: Int,
    invites: List<PendingInvite>,
) {
    val invite = invites[index]
    InviteTile(invite)
}
