/*
 * Describes one export section. Its id is derived from its kind, and a metric section embeds the
 * metric's key.
 */
package com.zenranex.app.export

import ru.zalravik.shared.MetricType

data class ExportSection(
    val kind: SectionKind,
    val metric: MetricType?,
    val title: String,
    val count: Int
) {
    /** Section identifier, e.g. `metric_<key>`, `treatments` or `medications`. */
    val id: String
        get() = when (kind) {
            // If metric is null, the string template produces "metric_null".
            SectionKind.METRIC -> "metric_${metric?.key}"
            SectionKind.TREATMENTS -> "treatments"
            SectionKind.MEDICATIONS -> "medications"
        }
}
