package ru.zalravik.shared.chart

/**
 * Монохромный режим: заливкой служит ШТРИХОВКА, поэтому серия узнаётся не только по цвету.
 * Тона отсортированы от самого светлого к самому тёмному. */
object MonoInk {
    val TONES = listOf(
        0xFFFFFFFFL, 0xFFDEDEDEL, 0xFFBDBDBDL,
        0xFF9C9C9CL, 0xFF7B7B7BL, 0xFF5A5A5AL,
    )
    /** Фиксированные тона линий и полос. */
    const val INK = 0xFF333333L
    const val SECOND_INK = 0xFF767676L
    const val STRIPE_INK = 0xFF3A3A3AL

    enum class Hatch(val svgPath: String) {
        SOLID(""),
        DIAGONAL_UP("M0 8 L8 0"),
        DIAGONAL_DOWN("M0 0 L8 8"),
        CROSS_DIAGONAL("M0 8 L8 0 M0 0 L8 8"),
        VERTICAL("M4 0 L4 8"),
        HORIZONTAL("M0 4 L8 4"),
        GRID("M4 0 L4 8 M0 4 L8 4");

        /** [x1,y1,x2,y2] для каждого отрезка штриховки (лениво разбирается из svgPath). */
        val segments: List<FloatArray> by lazy {
            // SOLID has no path and draws no strokes; each "M x y L x y" pair becomes one segment.
            if (svgPath.isEmpty()) emptyList() else {
                Regex("""M\s*(-?[\d.]+)\s+(-?[\d.]+)\s+L\s*(-?[\d.]+)\s+(-?[\d.]+)""")
                    .findAll(svgPath).map { m -> FloatArray(4) { m.groupValues[it + 1].toFloat() } }.toList()
            }
        }
    }

    data class Fill(val tone: Long, val hatch: Hatch)

    /** Штриховка + тон по индексу (циклически). */
    fun fill(index: Int): Fill {
        /**
         * Negative indices clamp to 0, so the modulo never yields a negative list index.
         */
        val i = index.coerceAtLeast(0)
        /**
         * Six tones and seven hatches cycle independently, so a tone and hatch pair repeats only
         * every 42 indices.
         */
        return Fill(TONES[i % TONES.size], Hatch.entries[i % Hatch.entries.size])
    }

    /** Шаблон пунктира по индексу (сплошная, тире, точки, тире-точка). */
    fun dash(index: Int): List<Float> = DASHES[index.coerceAtLeast(0) % DASHES.size]
    val DASHES: List<List<Float>> = listOf(
        emptyList(), listOf(7f, 4f), listOf(2f, 3f), listOf(10f, 4f, 2f, 4f),
    )

    /** Полосатая категория: начиная с индекса 6 полоски уплотняются 7→4. */
    data class Stripe(val tone: Long, val angle: Int, val spacing: Int)

    fun stripe(index: Int): Stripe {
        val i = index.coerceAtLeast(0)
        val angle = STRIPE_ANGLES[i % STRIPE_ANGLES.size]
        val spacing = if (i >= 6) 4 else 7
        // Stripes use only the three middle tones, TONES[2] to TONES[4].
        return Stripe(TONES[2 + (i % 3)], angle, spacing)
    }

    val STRIPE_ANGLES = listOf(45, 135, 90, 0, 45, 135)

    /**
     * Only the first series gets the dark ink; all others share SECOND_INK.
     */
    fun lineInk(index: Int): Long = if (index == 0) INK else SECOND_INK

    /** Шаг сетки штриховки и толщины. */
    const val HATCH_CELL = 8
    const val HATCH_WIDTH = 1.1f
    const val POINT_STROKE = 1.4f
    const val BRICK_STROKE = 0.8f
}
