package ru.zalravik.shared

import java.time.LocalDate

/** Ключ состояния приёма: лекарство + день + время суток. */
data class DoseKey<T>(val medication: T, val day: LocalDate, val slot: DoseSlot)
