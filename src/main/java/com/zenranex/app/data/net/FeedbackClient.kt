package com.zenranex.app.data.net

/**
 * File-private, so the same name in other files does not clash.
 */
private const val TAG = "Feedback"
