package com.zenranex.app.domain

import java.time.LocalDate

/**
 * from and to are both inclusive, and equal when the period holds one intake.
 */
data class DosePeriod(
    val medicationName: String,
    /** Дата первого приёма в этом периоде. */
    val from: LocalDate,
    /** Дата последнего приёма в этом периоде. */
    val to: LocalDate,
    val doseText: String,
    /** Сколько отметок о приёме за период. */
    val intakeCount: Int,
)
