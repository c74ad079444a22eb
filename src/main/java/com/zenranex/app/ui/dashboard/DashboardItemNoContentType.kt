package com.zenranex.app.ui.dashboard

/**
 * Every item yields null, so all items share one content type.
 */
object DashboardItemNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
