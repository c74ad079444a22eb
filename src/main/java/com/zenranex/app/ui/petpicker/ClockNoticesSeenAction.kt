/*
 * No-argument callback that forwards each call to the view model's clockNoticesSeen.
 */
package com.zenranex.app.ui.petpicker

internal class ClockNoticesSeenAction(private val viewModel: PetPickerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clockNoticesSeen()
    }
}
