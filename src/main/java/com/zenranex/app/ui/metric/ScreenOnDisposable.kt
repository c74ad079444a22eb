package com.zenranex.app.ui.metric

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Always resets keepScreenOn to false, whatever the view held before the effect.
     */
    override fun dispose() { view.keepScreenOn = false }
}
