/*
 * Formats one HealthRecord as a print row made of a time string, a main value and a details line.
 * The value is chosen in order: the paired fields when both are present, then the primary field,
 * then the first slot 1..3 field that holds a value, and otherwise a dash. Each slot used for the
 * value goes into `consumed`, so details do not show it twice. Details list the other filled
 * fields as "label: value", then readable text, then the note, joined with " · ".
 */
package com.zenranex.app.export

import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.domain.Charting
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.zalravik.shared.FieldKind
import ru.zalravik.shared.MetricField
import ru.zalravik.shared.MetricType

object ReportRows {

    fun of(metric: MetricType, record: HealthRecord, zone: ZoneId = ZoneId.systemDefault()): ReportRow {
        // The pattern gives day.month.two-digit-year and a 24-hour time.
        val time = Instant.ofEpochMilli(record.timestamp).atZone(zone).format(TIME)

        // Value fields stored in slots 1..3; fields kept under a key take no part.
        val extras = metric.fields.filter { it.slot in 1..3 && it.storeInKey == null }

        val consumed = mutableSetOf<Int>()
        val value = run {
            val pair = metric.pairedFields
            // Both halves of the pair must be present; if either is missing, the value falls
            // through to the primary field.
            if (pair != null) {
                val left = record.valueAt(pair[0].slot)
                val right = record.valueAt(pair[1].slot)
                if (left != null && right != null) {
                    consumed += pair[0].slot
                    consumed += pair[1].slot
                    // Only the first field's unit is appended, so a pair like 12 and 8 in cm shows
                    // as "12/8 cm".
                    return@run "${number(metric, pair[0], left)}/${number(metric, pair[1], right)}${unitSuffix(pair[0])}"
                }
            }
            val primary = metric.primaryField
            val primaryValue = primary?.let { record.valueAt(it.slot) }
            if (primary != null && primaryValue != null) {
                consumed += primary.slot
                display(metric, primary, primaryValue)
            } else {
                // Without a primary value, fall back to the first field that has one.
                val firstUnconsumed = extras.firstOrNull { record.valueAt(it.slot) != null }
                if (firstUnconsumed != null) {
                    consumed += firstUnconsumed.slot
                    display(metric, firstUnconsumed, record.valueAt(firstUnconsumed.slot)!!)
                } else {
                    "—"
                }
            }
        }

        val details = buildList {
            // Details follow the metric's field order.
            for (field in extras) {
                if (field.slot in consumed) continue
                val present = record.valueAt(field.slot) ?: continue
                add("${field.label}: ${display(metric, field, present)}")
            }
            // Text is shown only if the metric marks it human-readable, and it is trimmed.
            record.textValue?.takeIf { it.isNotBlank() && metric.textIsHumanReadable }?.let { add(it.trim()) }
            record.note?.takeIf { it.isNotBlank() }?.let { add(it.trim()) }
        }.joinToString(" · ")

        return ReportRow(time, value, details)
    }

    /** A carrier's value as the reader should see it: its label for a scale or choice, a number with its unit otherwise. */
    private fun display(metric: MetricType, field: MetricField, raw: Double): String =
        when (field.kind) {
            // The raw value is truncated, and labels count from 1: 2.0 shows the second label,
            // while 0 or an out-of-range value shows the bare number.
            FieldKind.SCALE, FieldKind.CHOICE -> raw.toInt().let { ordinal ->
                field.scaleLabels.getOrNull(ordinal - 1) ?: ordinal.toString()
            }
            else -> number(metric, field, raw) + unitSuffix(field)
        }

    private fun number(metric: MetricType, field: MetricField, raw: Double): String =
        if (field.kind == FieldKind.INT) raw.toLong().toString() else Charting.format(raw, metric.decimalsFor(field)).orEmpty()

    /**
     * A blank unit adds nothing; otherwise the unit follows after one space.
     */
    private fun unitSuffix(field: MetricField): String = field.unit.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()

    private val TIME = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm")
}
