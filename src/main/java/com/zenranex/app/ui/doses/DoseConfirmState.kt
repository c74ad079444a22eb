package com.zenranex.app.ui.doses

import ru.zalravik.shared.DoseSlot

/**
 * Loading starts true, so the empty message stays hidden until the first load ends.
 */
data class DoseConfirmState(
    val slot: DoseSlot? = null,
    val pets: List<PetDoses> = emptyList(),
    val loading: Boolean = true,
) {
    /**
     * False for an empty list, so having nothing due never reads as everything done.
     */
    val everythingDone: Boolean get() = pets.isNotEmpty() && pets.all { it.allTaken }
    /** Заголовок экрана: приём выбранного слота или все дозы дня. */
    val headerTitle: String get() = slot?.let { "Приём лекарств · ${it.title}" } ?: "Приём лекарств"
    /** Пусто, только когда загрузка завершена и питомцев с дозами нет. */
    val isEmpty: Boolean get() = !loading && pets.isEmpty()
}
