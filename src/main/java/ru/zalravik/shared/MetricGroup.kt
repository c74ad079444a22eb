/*
 * Fixed set of categories that metrics are grouped under, each with a display title.
 */
package ru.zalravik.shared

enum class MetricGroup(val title: String) {
    VITALS("Показатели организма"),
    DAILY("Ежедневное"),
    HEALTH("Здоровье и лечение"),
    RECORDS("Записи и документы"),
}
