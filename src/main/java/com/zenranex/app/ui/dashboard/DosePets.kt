/*
 * Pairs a pet with its doses as formatted amount and name.
 */
package com.zenranex.app.ui.dashboard

import com.zenranex.app.data.entity.Pet

data class DosePets(
    val pet: Pet,
    val items: List<Pair<String, String>>
)
