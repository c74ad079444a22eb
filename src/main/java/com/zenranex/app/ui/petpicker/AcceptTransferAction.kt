/*
 * Wraps one transfer offer as a no-argument callback that, when run, asks the view model to accept
 * that offer's pet UUID.
 */
package com.zenranex.app.ui.petpicker

import ru.zalravik.protocol.TransferView

internal class AcceptTransferAction(
    private val viewModel: PetPickerViewModel,
    private val offer: TransferView,
) : () -> Unit {
    override fun invoke() {
        viewModel.acceptTransfer(offer.petUuid)
    }
}
