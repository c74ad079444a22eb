package ru.zalravik.shared

/**
 * Замечания к метрикам — читаются из ресурса `metric-notes.txt`.
 * Секция начинается строкой `[key]`, где key = [MetricType.key]; её текст — все строки
 * до следующей секции. Строки до первой секции и пустые секции отбрасываются,
 * отсутствующая секция даёт `null`.
 */
object MetricNotes {
    private const val FILE = "metric-notes.txt"

    /**
     * Read and parsed once, on first access; a missing resource gives an empty map, not an error.
     */
    val notes: Map<String, String> by lazy { parse(read()) }

    fun of(metric: MetricType): String? = notes[metric.key]

    private fun read(): String =
        MetricNotes::class.java.classLoader?.getResourceAsStream(FILE)
            ?.use { it.readBytes().decodeToString() }
            ?: ""

    private fun parse(text: String): Map<String, String> {
        val sections = mutableMapOf<String, StringBuilder>()
        var current: StringBuilder? = null
        for (line in text.lineSequence()) {
            val trimmed = line.trim()
            // A bare "[]" line is kept as text, and a repeated header appends to the earlier
            // section with that key.
            if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.removeSurrounding("[", "]").isNotEmpty()) {
                current = sections.getOrPut(trimmed.removeSurrounding("[", "]")) { StringBuilder() }
            } else {
                current?.appendLine(line)
            }
        }
        // Inner lines keep their own indentation; only each section's start and end are trimmed.
        return sections.mapValues { it.value.toString().trim() }.filter { it.value.isNotEmpty() }
    }
}
