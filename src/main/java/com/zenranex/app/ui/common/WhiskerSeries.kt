/*
 * Pairs a series label with an ordered list of optional Whisker values.
 */
package com.zenranex.app.ui.common

data class WhiskerSeries(val label: String, val values: List<Whisker?>)
