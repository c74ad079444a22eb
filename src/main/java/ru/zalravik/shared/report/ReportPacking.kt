package ru.zalravik.shared.report

import kotlin.math.max

/**
 * Жадная упаковка блоков отчёта в страницы: первая страница имеет свою ёмкость, последующие — общую.
 */
object ReportPacking {
    /**
     * Минимальное число блоков, при котором выполняется упаковка; при меньшем порядок остаётся исходным.
     */
    const val MIN_SECTIONS: Int = 2

    /**
     * Возвращает порядок индексов `heights`, в котором на текущую страницу кладётся первый ещё не
     * размещённый блок, умещающийся в её остаток. Каждый индекс встречается ровно один раз.
     */
    fun order(heights: List<Double>, firstPage: Double, page: Double): List<Int> {
        if (heights.size < MIN_SECTIONS) return heights.indices.toList()
        val ordered = ArrayList<Int>(heights.size)
        val remaining = heights.indices.toMutableList()
        // room holds the space left on the current page, starting from the first page's capacity.
        var room = firstPage
        while (remaining.isNotEmpty()) {
            var pick = remaining.indexOfFirst { heights[it] <= room }
            if (pick < 0) { // новая страница; если ни один блок не влезает — берётся первый оставшийся
                pick = 0
                room = page
            }
            val index = remaining.removeAt(pick)
            ordered += index
            // Clamped at zero so an oversized block leaves no negative room: page 10, block 14
            // gives 0, and the next positive-height block opens a new page.
            room = max(0.0, room - heights[index])
        }
        return ordered
    }
}
