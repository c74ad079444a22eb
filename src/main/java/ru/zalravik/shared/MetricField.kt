/*
 * Describes one numbered input slot of a metric and turns a recorded value into either its
 * distance from the normal value or a scale label, optionally with a trailing bracketed note
 * stripped.
 */
package ru.zalravik.shared

import kotlin.math.abs

data class MetricField(
    val slot: Int,
    val label: String,
    val unit: String = "",
    val kind: FieldKind = FieldKind.DECIMAL,
    val required: Boolean = true,
    val scaleLabels: List<String> = emptyList(),
    val normalValue: Int? = null,
    val decimals: Int? = null,
    val tone: ScaleTone? = null,
    val storeInKey: String? = null,
    val isNote: Boolean = false,
) {
    fun deviation(value: Double?): Int {
        val normal = normalValue ?: return 0
        val v = value?.toInt() ?: return 0
        return abs(v - normal)
    }

    /**
     * Values are truncated to Int and treated as 1-based, so 1.0 selects the first label; values
     * outside the list give null.
     */
    fun labelFor(value: Double?): String? = value?.toInt()?.let { scaleLabels.getOrNull(it - 1) }

    fun shortLabelFor(value: Double?): String? = labelFor(value)?.let { shortLabel(it) }

    companion object {
        /** Убирает пояснение в скобках в конце подписи. */
        fun shortLabel(text: String): String = text.replace(Regex("\\s*\\([^)]*\\)\\s*$"), "")
    }
}
