package com.zenranex.app.export

/** One print row: when it was recorded, its main value, and the remaining details. */
data class ReportRow(val time: String, val value: String, val details: String)
