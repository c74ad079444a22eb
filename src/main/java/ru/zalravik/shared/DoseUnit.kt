/*
 * Lists dosing units, each with a title, a short label printed after amounts, and whether amounts
 * may render as quarter fractions.
 */
package ru.zalravik.shared

/** Единица дозировки. */
enum class DoseUnit(val title: String, val short: String, val fractional: Boolean) {
    TABLET("Таблетки", "таб", fractional = true),
    CAPSULE("Капсулы", "капс", fractional = true),
    ML("Миллилитры", "мл", fractional = false),
    DROP("Капли", "кап", fractional = false),
    INJECTION("Инъекции", "укол", fractional = false),
}
