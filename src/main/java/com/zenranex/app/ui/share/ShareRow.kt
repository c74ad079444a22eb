/*
 * Immutable value for one sharing entry: an email, a state text and a pending flag.
 */
package com.zenranex.app.ui.share

data class ShareRow(
    val email: String,
    val state: String,
    val pending: Boolean,
)
