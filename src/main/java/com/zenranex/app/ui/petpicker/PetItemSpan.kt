/*
 * Turns a per-pet span function into the (scope, index) form a lazy grid calls; the scope becomes
 * the lambda's receiver, and an out-of-range index throws.
 */
package com.zenranex.app.ui.petpicker

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.zenranex.app.data.entity.Pet

internal class PetItemSpan(
    private val span: LazyGridItemSpanScope.(Pet) -> GridItemSpan,
    private val items: List<Pet>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
