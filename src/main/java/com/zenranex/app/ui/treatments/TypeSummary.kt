package com.zenranex.app.ui.treatments

import com.zenranex.app.data.entity.Treatment
import ru.zalravik.shared.TreatmentType

/** Сводка по типу лечения: последняя запись и все записи типа, от новых к старым. */
data class TypeSummary(
    val type: TreatmentType,
    val last: Treatment?,
    val items: List<Treatment>,
)
