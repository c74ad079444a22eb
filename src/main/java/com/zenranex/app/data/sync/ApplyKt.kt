package com.zenranex.app.data.sync

/**
 * Log tag for this file only; it is private, so other files cannot use it.
 */
private const val TAG = "Sync"
