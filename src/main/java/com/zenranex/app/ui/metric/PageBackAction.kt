/*
 * Wraps MetricViewModel.pageBack as a no-argument function value for callback parameters.
 */
package com.zenranex.app.ui.metric

internal class PageBackAction(private val receiver: MetricViewModel) : () -> Unit {
    override fun invoke() = receiver.pageBack()
}
