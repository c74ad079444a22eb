package ru.zalravik.protocol

/** Closed vocabularies, limits, and pure value rules. */
object Vocabulary {
    val SPECIES = setOf("DOG", "CAT", "FERRET", "RABBIT", "RODENT", "BIRD", "REPTILE", "HORSE", "OTHER")
    val SEX = setOf("MALE", "FEMALE", "UNKNOWN")
    val DOSE_SLOTS = setOf("MORNING", "MIDDAY", "EVENING", "NIGHT", "ANYTIME", "FORENOON", "AFTERNOON")
    val DOSE_UNITS = setOf("TABLET", "CAPSULE", "ML", "DROP", "INJECTION")
    val INTAKE_STATUS = setOf("TAKEN", "SKIPPED")
    val TREATMENT_TYPES = setOf("VACCINATION", "ANTIPARASITIC_EXTERNAL", "ANTIPARASITIC_INTERNAL")
    val INTERVAL_KINDS = setOf("ANNUAL", "SEMIANNUAL", "QUARTERLY", "MONTHLY", "CUSTOM_WEEKS", "ONCE")

    /** Length limit for free text. */
    const val TEXT_LIMIT = 500

    /** Dose amount upper bound. */
    const val MAX_DOSE_AMOUNT = 1000.0

    /** Schedule interval upper bounds, per unit. */
    const val MAX_INTERVAL_DAYS = 365
    const val MAX_INTERVAL_WEEKS = 520

    /** A non-empty comma-separated set of allowed slots. */
    fun slotsValid(csv: String): Boolean {
        // Blank pieces from stray or trailing commas are dropped, so "MORNING,,EVENING " yields
        // two slots; matching is case-sensitive.
        val parts = csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // A string of only commas or spaces fails; repeated slots such as "NIGHT,NIGHT" still
        // pass.
        return parts.isNotEmpty() && parts.all { it in DOSE_SLOTS }
    }
}
