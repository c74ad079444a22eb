package com.zenranex.app.ui.lab

/** Сбрасывает прошлый результат и запускает новую попытку без повторной инструкции. */
internal class PulseMeasureAgainAction(private val viewModel: PulseMeasureViewModel) : () -> Unit {
    /**
     * Goes straight to LISTENING, because start never passes through INSTRUCTION.
     */
    override fun invoke() {
        viewModel.again()
    }
}
