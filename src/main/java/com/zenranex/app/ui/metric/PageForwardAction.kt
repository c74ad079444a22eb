/*
 * Wraps MetricViewModel.pageForward as a no-argument function value for callback parameters.
 */
package com.zenranex.app.ui.metric

internal class PageForwardAction(private val receiver: MetricViewModel) : () -> Unit {
    override fun invoke() = receiver.pageForward()
}
