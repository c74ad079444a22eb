package ru.zalravik.shared

/**
 * Знаки передачи и приёма питомца: SVG-пути для отрисовки одним
 * штрихом, без заливки.
 */
object OwnershipMarks {

    /** Размер области, в которой заданы пути. */
    const val VIEWPORT_WIDTH = 32f
    /**
     * Path coordinates lie within 32 by 24 units. Scale both axes by the same factor or the
     * figures distort.
     */
    const val VIEWPORT_HEIGHT = 24f
    /**
     * Stroke width is in viewport units, so it scales with the icon. The paths are meant to be
     * stroked only, not filled.
     */
    const val STROKE = 1.5f

    /** Фигура человека, общая для обоих знаков. */
    private const val PERSON = "M3.3 5.6a1.9 1.9 0 0 1 3.8 0 1.9 1.9 0 0 1-3.8 0ZM5.6 7.6 6.6 14.6M6.6 14.6 5.0 21.4 2.6 21.4M6.6 14.6 11.0 15.0 10.4 21.4 11.9 21.4M6.0 9.2 9.4 10.6 12.8 11.6"

    /** Знак приёма: человек и питомец рядом с ним. */
    const val RECEIVING = PERSON + "M15.9 14.2a2.1 2.1 0 0 1 4.2 0 2.1 2.1 0 0 1-4.2 0ZM16.2 12.7 15.6 10.6 17.6 11.6M19.8 12.7 20.4 10.6 18.4 11.6M20.0 15.2 C22.7 13.8 26.3 14.4 27.7 17.1M20.5 16.4 20.5 21.3M27.5 17.7 27.5 21.3M20.5 19.5 Q24 20.5 27.5 19.5M27.7 17.1 C29.9 16.4 30.3 13.9 29.4 11.9"

    /** Знак передачи: человек и питомец, развёрнутый в другую сторону. */
    const val HANDING_OVER = "M3.3 5.6a1.9 1.9 0 0 1 3.8 0 1.9 1.9 0 0 1-3.8 0ZM5.6 7.6 6.6 14.6M6.6 14.6 5.0 21.4 2.6 21.4M6.6 14.6 11.0 15.0 10.4 21.4 11.9 21.4M6.0 9.2 9.4 10.6 12.8 11.6M25.9 14.2a2.1 2.1 0 0 1 4.2 0 2.1 2.1 0 0 1-4.2 0ZM29.8 12.7 30.4 10.6 28.4 11.6M26.2 12.7 25.6 10.6 27.6 11.6M26.0 15.2 C23.3 13.8 19.7 14.4 18.3 17.1M25.5 16.4 25.5 21.3M18.5 17.7 18.5 21.3M25.5 19.5 Q22 20.5 18.5 19.5M18.3 17.1 C16.1 16.4 15.7 13.9 16.6 11.9"

    /** Цвет знака приёма (ARGB) для тёмной и светлой темы. */
    fun receiving(dark: Boolean): Long =
        if (dark) 0xFF6BC97F else 0xFF2E8B4A

    /** Цвет знака передачи (ARGB) для тёмной и светлой темы. */
    fun handingOver(dark: Boolean): Long =
        if (dark) 0xFFD9A441 else 0xFF8A6A12
}
