/*
 * Holds a dismissed alert's id together with its title and message.
 */
package com.zenranex.app.ui.dashboard

data class DismissedAlert(
    val id: String,
    val title: String,
    val message: String
)
