package com.zenranex.app.domain

import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import java.time.LocalDate
import ru.zalravik.shared.Reminder

/**
 * Reminder lead times and the app-side entry point to the reminder calculation.
 *
 * The calculation itself lives in `shared`; here the app's entities are mapped to its facts.
 */
object Reminders {
    /** How many days before the expiration date to warn about a parasite treatment. */
    const val ANTIPARASITIC_LEAD_DAYS = 7L

    /** How many days before the re-vaccination date. */
    const val VACCINATION_LEAD_DAYS = 21L

    /** Reminders for [pet], computed from its own treatments only. */
    fun forPet(pet: Pet, treatments: List<Treatment>, today: LocalDate = LocalDate.now()): List<Reminder> =
        ru.zalravik.shared.Reminders.forPet(
            pet.id,
            pet.name,
            treatments.filter { it.petId == pet.id }.map { it.fact },
            today,
        )

    /** Whether a notification for [reminder] should go out today. */
    fun shouldNotifyToday(reminder: Reminder): Boolean =
        ru.zalravik.shared.Reminders.shouldNotifyToday(reminder)
}
