package ru.zalravik.protocol

/**
 * The versioned sync wire protocol.
 */
object SyncProtocol {
    /** Current wire version. */
    const val VERSION = 1

    /** Lowest version this client still understands. */
    const val MINIMUM = 1

    /** HTTP header carrying the version. */
    const val HEADER = "X-Zalravik-Sync"
}
