package ru.zalravik.shared

// known — имя из уже известных, в подсказке стоит выше словаря.
data class MedicationSuggestion(val name: String, val known: Boolean)
