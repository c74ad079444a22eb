/*
 * Four period presets pair a display title with a window length in days and a point step;
 * MedTimeline.rangeFor picks the first preset whose days cover a window.
 */
package ru.zalravik.shared.chart

/** пресеты периода. дни — длина окна, bucket — шаг точек. */
enum class ChartRange(val title: String, val days: Long, val bucket: Bucket) {
    WEEK("7 дн.", 7, Bucket.DAY),
    MONTH("30 дн.", 30, Bucket.DAY),
    HALF_YEAR("6 мес.", 182, Bucket.WEEK),
    YEAR("Год", 365, Bucket.MONTH);

    companion object {
        /**
         * Matches the exact enum name, so a null or unknown key returns null.
         */
        fun fromKey(key: String?): ChartRange? = values().firstOrNull { it.name == key }
    }
}
