package com.zenranex.app.data.net

import ru.zalravik.protocol.ShareState

/** Итог попытки сдвинуть уровень шаринга: сервер принял, отказал, либо сеть молчит. */
sealed interface ShareOutcome {
    /**
     * Ok carries the server's state; Offline means no server answer.
     */
    data class Ok(val state: ShareState) : ShareOutcome
    data class Refused(val reason: String) : ShareOutcome
    data object Offline : ShareOutcome
}
