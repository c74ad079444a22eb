package ru.zalravik.shared

/**
 * Серьёзность напоминания для индикатора в ленте:
 *  - INFO    — справочное;
 *  - WARN    — предупреждение;
 *  - OVERDUE — просрочка.
 */
enum class Severity { INFO, WARN, OVERDUE }
