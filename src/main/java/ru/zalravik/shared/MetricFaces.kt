package ru.zalravik.shared

// Эмодзи-шкалы для MOOD и ACTIVITY, по индексу уровня.
object MetricFaces {

    /**
     * Five entries, so level indices run from 0 to 4.
     */
    val MOOD = listOf("😞", "🙁", "😐", "🙂", "😃")

    val ACTIVITY = listOf("😴", "😌", "🙂", "🤪", "🤯")

    // Для остальных метрик шкалы нет.
    fun forMetric(metric: MetricType): List<String>? = when (metric) {
        MetricType.MOOD -> MOOD
        MetricType.ACTIVITY -> ACTIVITY
        else -> null
    }

}
