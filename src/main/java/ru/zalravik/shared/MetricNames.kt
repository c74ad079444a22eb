package ru.zalravik.shared

/**
 * Имя показателя по заполненным полям. Если заполнены поля, перенесённые из других метрик,
 * имя составляется из их подписей; если заполнено и одно из собственных полей 1..3,
 * добавляется короткое имя метрики («… и пульс»). Иначе — короткое имя метрики.
 */
object MetricNames {

    fun of(metric: MetricType, filled: (Int) -> Boolean): String {
        val moved = FieldSplit.movedFields(metric).filter { filled(it.slot) }
        // Also returned when no field is filled at all.
        if (moved.isEmpty()) return metric.short
        // Only own slots 1..3 add the suffix: with short name "Давление" this gives "Пульс и
        // давление".
        if (FieldSplit.ownFields(metric).any { it.slot in 1..3 && filled(it.slot) }) {
            return moved.joinToString(" и ") { it.label } + " и ${metric.short.lowercase()}"
        }
        return moved.joinToString(" и ") { it.label }
    }
}
