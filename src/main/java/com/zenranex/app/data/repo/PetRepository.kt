package com.zenranex.app.data.repo

/** Отсрочка удаления, в часах. */
const val DELETE_GRACE_HOURS = 24L
