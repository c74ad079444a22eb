package ru.zalravik.shared

import java.util.Locale

object MedicationNames {

    private const val FILE = "medication-names.txt"
    const val KNOWN_LIMIT = 200
    const val MIN_QUERY = 2
    const val LIMIT = 8

    /**
     * A fixed locale keeps case folding the same on every device's default locale.
     */
    private val RU: Locale = Locale.forLanguageTag("ru")

    // Читается один раз, при первом обращении.
    val all: List<String> by lazy { parse(read()) }

    // Сначала подходящие имена из known, затем имена из словаря, которых среди
    // known нет. Словарь подключается только с MIN_QUERY символов запроса.
    fun suggest(query: String, known: List<String> = emptyList(), limit: Int = LIMIT): List<MedicationSuggestion> {
        val q = query.trim().lowercase(RU)
        val kn = matches(known, q).map { MedicationSuggestion(it, known = true) }
        // Below MIN_QUERY characters only known names are offered. An empty query returns all of
        // them.
        if (q.length < MIN_QUERY) return kn.take(limit)
        // Comparison is case-insensitive, so a dictionary name differing from a known one only by
        // case is hidden.
        val knLc = kn.map { it.name.lowercase(RU) }.toSet()
        val file = matches(all, q)
            .filter { it.lowercase(RU) !in knLc }
            .map { MedicationSuggestion(it, known = false) }
        return (kn + file).take(limit)
    }

    const val QUERY_LIMIT = 100

    // Префикс выше подстроки: сначала имена, начинающиеся с запроса, затем те,
    // где он встречается внутри. Пустой запрос возвращает все имена.
    private fun matches(names: List<String>, q: String): List<String> {
        if (q.isEmpty()) return names
        val prefix = names.filter { it.lowercase(RU).startsWith(q) }
        val contains = names.filter {
            val lc = it.lowercase(RU)
            // Prefix matches are excluded here so no name appears twice.
            !lc.startsWith(q) && lc.contains(q)
        }
        return prefix + contains
    }

    // Словарь читается из ресурса через ClassLoader; нет ресурса — пустая строка.
    private fun read(): String =
        MedicationNames::class.java.classLoader
            ?.getResourceAsStream(FILE)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: ""

    // Строки с # и пустые пропускаются, дубли по нижнему регистру тоже.
    private fun parse(text: String): List<String> {
        // The first spelling of a name is kept, and later case variants are dropped.
        val seen = HashSet<String>()
        return text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .filter { seen.add(it.lowercase(RU)) }
            .toList()
    }
}
