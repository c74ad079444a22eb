/*
 * Turns a per-invite key function into one taking a list index, so keys follow the invite rather
 * than its position.
 */
package com.zenranex.app.ui.petpicker

import ru.zalravik.protocol.PendingInvite

internal class InviteItemKey(
    private val key: (PendingInvite) -> Any,
    private val items: List<PendingInvite>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items[index])
}
