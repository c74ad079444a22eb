package ru.zalravik.shared

/**
 * Вид питомца. [topSpeedMps] — предельная скорость вида в м/с.
 */
enum class Species(val title: String, val topSpeedMps: Double = 8.0) {
    DOG("Собака"),
    CAT("Кошка"),
    FERRET("Хорёк"),
    RABBIT("Кролик"),
    RODENT("Грызун"),
    BIRD("Птица"),
    REPTILE("Рептилия"),
    /**
     * Only HORSE overrides the 8.0 m/s default top speed.
     */
    HORSE("Лошадь", 20.0),
    OTHER("Другое"),
}
