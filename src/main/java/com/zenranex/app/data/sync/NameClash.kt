package com.zenranex.app.data.sync

/**
 * A local pet whose name collides with a pet that exists on the server.
 */
data class NameClash(
    val localPetId: Long,
    val localName: String,
    val serverUuid: String,
    val serverName: String
)
