package com.zenranex.app.data.sync

/**
 * File-private, so the same name in SyncEngine.kt does not clash.
 */
private const val TAG = "Sync"
