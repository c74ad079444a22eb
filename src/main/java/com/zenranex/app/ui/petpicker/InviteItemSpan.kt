/*
 * Turns a per-invite span function into the (scope, index) form a lazy grid calls, so each
 * invite's width is chosen from the invite itself.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import ru.zalravik.protocol.PendingInvite

internal class InviteItemSpan(
    private val span: LazyGridItemSpanScope.(PendingInvite) -> GridItemSpan,
    private val items: List<PendingInvite>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is passed on as the lambda's receiver, so the span can read grid values such as
     * maxLineSpan; an out-of-range index throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
