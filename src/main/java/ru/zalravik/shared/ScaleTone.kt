package ru.zalravik.shared

/**
 * Направление шкалы: «выше = лучше» или «выше = хуже».
 */
enum class ScaleTone { BETTER_HIGHER, WORSE_HIGHER }
