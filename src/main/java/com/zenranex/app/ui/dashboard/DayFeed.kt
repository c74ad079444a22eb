/*
 * Feed card content: heading, date text, entries and an optional more label.
 */
package com.zenranex.app.ui.dashboard

data class DayFeed(
    val title: String,
    val date: String,
    val entries: List<FeedEntry>,
    val more: String?
)
