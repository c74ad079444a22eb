/*
 * Gives resting reference ranges per species for temperature, pulse, breathing rate, glucose and
 * blood pressure, and turns them into Russian display text. rangeOf sends each metric to a private
 * per-species table, and rangeFor chooses a range per slot. In rangeFor, PULSE_BP slots 2 and 3 go
 * to systolic and diastolic, and only a metric's primary slot goes to rangeOf. of builds the
 * label. A null anywhere means there is no reference for that metric, slot or species.
 */
package ru.zalravik.shared

import ru.zalravik.shared.chart.ChartData

/**
 * Ориентиры нормы в покое по виду питомца.
 */
object References {
    /** Ориентир нормы метрики для вида, или null — ориентира нет. */
    fun rangeOf(metric: MetricType, species: Species): NormalRange? = when (metric) {
        // Only these four metrics have tables; PULSE_BP is absent here, so its ranges come only
        // through rangeFor or of.
        MetricType.TEMPERATURE -> temperature(species)
        MetricType.PULSE -> pulse(species)
        MetricType.RESPIRATORY_RATE -> breathing(species)
        MetricType.GLUCOSE -> glucose(species)
        else -> null
    }

    /** Ориентир для слота метрики: у пульса-давления — слоты 2 и 3 (верхнее и нижнее
     * давление), у прочих метрик — только основной слот. */
    fun rangeFor(metric: MetricType, slot: Int, species: Species): NormalRange? = when {
        // The pressure checks come before the primary-slot case, so PULSE_BP slots 2 and 3 get
        // pressure ranges whatever its primary slot is.
        metric == MetricType.PULSE_BP && slot == 2 -> systolic(species)
        metric == MetricType.PULSE_BP && slot == 3 -> diastolic(species)
        // If primaryField is null, comparing an Int slot with null is false, so the result is
        // null.
        slot == metric.primaryField?.slot -> rangeOf(metric, species)
        else -> null
    }

    /** Строка-ориентир нормы для метрики и вида; null — ориентира нет. */
    fun of(metric: MetricType, species: Species): String? {
        // This must come before rangeOf, which has no PULSE_BP branch and would return null.
        if (metric == MetricType.PULSE_BP) return pressureNote(species)
        val range = rangeOf(metric, species) ?: return null
        val decimals = metric.decimalsFor(metric.primaryField)
        // trim applies only to the second template, so an empty unit leaves no trailing space; for
        // a dog's temperature this reads low–high followed by °C, with the numbers as
        // ChartData.format renders them.
        val span = "${ChartData.format(range.low, decimals)}–" + "${ChartData.format(range.high, decimals)} ${range.unit}".trim()
        // A note becomes "; note" after the span; without a note nothing is added.
        val note = range.note?.let { "; $it" }.orEmpty()
        return "Ориентир в покое (${species.title.lowercase()}): $span$note"
    }

    private fun pressureNote(species: Species): String? {
        // Both bounds must exist, so a species missing either range gets null.
        val sys = systolic(species) ?: return null
        val dia = diastolic(species) ?: return null
        // Bounds are cut to whole numbers and the systolic unit serves both parts; for a cat this
        // gives "верхнее 120–160, нижнее 70–100 мм рт. ст.".
        return "Норма для вида (${species.title.lowercase()}): верхнее " +
            "${sys.low.toInt()}–${sys.high.toInt()}, нижнее ${dia.low.toInt()}–" +
            "${dia.high.toInt()} ${sys.unit}"
    }

    /** Нижнее (диастолическое) давление. */
    fun diastolic(species: Species): NormalRange? = when (species) {
        // Only dog, cat and horse have pressure ranges; every other species gets null.
        Species.DOG -> NormalRange(60.0, 100.0, "мм рт. ст.")
        Species.CAT -> NormalRange(70.0, 100.0, "мм рт. ст.")
        Species.HORSE -> NormalRange(70.0, 90.0, "мм рт. ст.")
        else -> null
    }

    /** Верхнее (систолическое) давление. */
    fun systolic(species: Species): NormalRange? = when (species) {
        Species.DOG -> NormalRange(110.0, 160.0, "мм рт. ст.")
        Species.CAT -> NormalRange(120.0, 160.0, "мм рт. ст.")
        Species.HORSE -> NormalRange(110.0, 140.0, "мм рт. ст.")
        else -> null
    }

    /**
     * No else branch, so every Species value is listed and a newly added one must be handled here
     * before the code compiles; the same holds for the pulse, breathing and glucose tables.
     */
    private fun temperature(species: Species): NormalRange? = when (species) {
        Species.DOG -> NormalRange(37.5, 39.2, "°C")
        Species.CAT -> NormalRange(38.0, 39.2, "°C")
        Species.FERRET -> NormalRange(37.8, 40.0, "°C")
        Species.HORSE -> NormalRange(37.2, 38.3, "°C")
        Species.RABBIT -> NormalRange(38.5, 40.0, "°C")
        Species.BIRD, Species.REPTILE, Species.RODENT, Species.OTHER -> null
    }

    private fun pulse(species: Species): NormalRange? = when (species) {
        Species.DOG -> NormalRange(
            60.0,
            140.0,
            "уд/мин",
            "у крупных пород ближе к нижней границе",
        )
        // The extra values 80 and 220 are the same outer bounds that the note names for older and
        // excited cats.
        Species.CAT -> NormalRange(
            110.0,
            180.0,
            "уд/мин",
            "80–110 бывает у пожилых, 180–220 — от волнения",
            80.0,
            220.0,
        )
        Species.RABBIT -> NormalRange(180.0, 250.0, "уд/мин")
        Species.FERRET -> NormalRange(200.0, 400.0, "уд/мин")
        Species.HORSE -> NormalRange(28.0, 44.0, "уд/мин")
        Species.RODENT, Species.BIRD, Species.REPTILE, Species.OTHER -> null
    }

    private fun breathing(species: Species): NormalRange? = when (species) {
        Species.DOG -> NormalRange(
            10.0,
            30.0,
            "дых/мин",
            "устойчивое превышение 30 во сне — повод к врачу",
        )
        Species.CAT -> NormalRange(
            15.0,
            30.0,
            "дых/мин",
            "кардиологи считают тревожным устойчивое превышение 30",
        )
        Species.RABBIT -> NormalRange(30.0, 60.0, "дых/мин")
        Species.FERRET -> NormalRange(33.0, 36.0, "дых/мин")
        Species.HORSE -> NormalRange(8.0, 16.0, "дых/мин")
        Species.RODENT, Species.BIRD, Species.REPTILE, Species.OTHER -> null
    }

    private fun glucose(species: Species): NormalRange? = when (species) {
        Species.DOG -> NormalRange(3.3, 6.5, "ммоль/л")
        Species.CAT -> NormalRange(
            3.9,
            8.3,
            "ммоль/л",
            "стресс сам по себе поднимает сахар",
        )
        Species.FERRET -> NormalRange(4.4, 7.7, "ммоль/л")
        Species.HORSE -> NormalRange(4.2, 5.8, "ммоль/л")
        // Rabbits have no glucose reference, though they do have the other three.
        Species.RABBIT, Species.BIRD, Species.REPTILE, Species.RODENT, Species.OTHER -> null
    }
}
