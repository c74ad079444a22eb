/*
 * Holds the navigation route patterns, with placeholders in braces, and builders that fill those
 * placeholders with real values. For example, dashboard(7) gives "pet/7", which matches DASHBOARD.
 */
package com.zenranex.app.ui.nav

import ru.zalravik.shared.MetricType

/** Маршруты приложения и их параметры. */
object Routes {
    const val PETS = "pets"
    const val DASHBOARD = "pet/{petId}"
    const val METRIC = "pet/{petId}/metric/{metricKey}"
    const val TREATMENTS = "pet/{petId}/treatments"
    const val MEDICATIONS = "pet/{petId}/medications"
    const val DOSES = "doses"
    const val EXPORT = "pet/{petId}/export"
    const val ACCOUNT = "account"
    const val FEEDBACK = "feedback"

    fun petEdit(petId: Long) = "pet/$petId/edit"

    fun dashboard(petId: Long) = "pet/$petId"

    fun metric(
        petId: Long,
        metric: MetricType,
    ) = "pet/$petId/metric/${metric.key}"

    fun treatments(petId: Long) = "pet/$petId/treatments"

    fun medications(petId: Long) = "pet/$petId/medications"

    /**
     * A null slot yields the bare DOSES route. Otherwise it yields "doses/<slot>", which matches
     * DOSES_SLOT.
     */
    fun doses(slot: String?) = if (slot == null) DOSES else "$DOSES/$slot"

    fun export(petId: Long) = "pet/$petId/export"

    const val PET_EDIT = "pet/{petId}/edit"

    const val DOSES_SLOT = "doses/{slot}"

    // Непараметризованный маршрут сессии активности.
    const val ACTIVITY_SESSION = "activity/session"
}
