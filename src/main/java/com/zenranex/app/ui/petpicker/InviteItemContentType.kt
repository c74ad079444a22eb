/*
 * Turns a per-invite content-type function into the index-based form a lazy grid calls, looking up
 * the invite at that position in items.
 */
package com.zenranex.app.ui.petpicker

import ru.zalravik.protocol.PendingInvite

internal class InviteItemContentType(
    private val contentType: (PendingInvite) -> Any?,
    private val items: List<PendingInvite>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items[index])
}
