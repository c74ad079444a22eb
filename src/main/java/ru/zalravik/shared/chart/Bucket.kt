package ru.zalravik.shared.chart

/** Гранулярность агрегации в точках графика. */
enum class Bucket {
    /**
     * WEEK buckets start on Monday and MONTH buckets on the first day.
     */
    DAY, WEEK, MONTH;
}
