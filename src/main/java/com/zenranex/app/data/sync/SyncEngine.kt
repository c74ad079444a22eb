package com.zenranex.app.data.sync

import com.zenranex.app.data.entity.Pet

private const val TAG = "Sync"

/**
 * Nulls are dropped: name "Rex" with breed null gives "Rex", not "Rex, null".
 */
val Pet.shortLabel: String
    get() = listOfNotNull(name, breed).joinToString(", ")
