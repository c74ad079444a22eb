package com.zenranex.app.domain.activity

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Чистая геометрия маршрута без Android: расстояние, отбраковка точек, прореживание,
 * компактный формат хранения и проекция для миниатюры.
 */
object Track {
    private const val EARTH_RADIUS_M = 6_371_000.0

    // Горизонтальная точность в метрах, хуже которой точка отбрасывается.
    const val MAX_ACCURACY_M = 25f

    // ---- Принятие реальных точек ----

    // Минимальный шаг между принятыми точками, м.
    const val MIN_STEP_M = 2.5

    // Доля точности фикса, которую шаг должен превысить, чтобы считаться движением.
    const val NOISE_FACTOR = 0.4

    // Скорость между точками выше этой, м/с, считается скачком фикса.
    const val MAX_SPEED_MPS = 8.0

    // Потолок числа точек при хранении; длинный трек прореживается [simplify].
    const val MAX_POINTS = 600

    /**
     * Принять ли [candidate], если последняя принятая точка — [previous].
     * Отбрасывает неточные и невалидные фиксы, слишком короткие шаги и невозможную скорость.
     */
    fun accept(
        previous: TrackPoint?,
        candidate: TrackPoint,
        maxSpeedMps: Double = MAX_SPEED_MPS,
    ): Boolean {
        // Coordinate checks also apply to the first fix, which has no previous point.
        if (candidate.accuracy > MAX_ACCURACY_M) return false
        if (candidate.lat.isNaN() || candidate.lat.isInfinite()) return false
        if (candidate.lon.isNaN() || candidate.lon.isInfinite()) return false
        if (abs(candidate.lat) > 90.0 || abs(candidate.lon) > 180.0) return false
        if (previous == null) return true

        val dtSec = (candidate.timestamp - previous.timestamp) / 1000.0
        // Checking dtSec here also rules out division by zero in the speed test.
        if (dtSec <= 0) return false   // время не сдвинулось или пошло вспять — верить такой точке нельзя

        val dist = distanceMeters(previous, candidate)
        // For example, accuracy 20 m gives an 8 m gate, while accuracy 5 m falls back to the 2.5 m
        // floor.
        if (dist < gateFor(candidate.accuracy)) return false
        // For example, 20 m in 2 s is 10 m/s, which is rejected at the default 8 m/s.
        return !(dist / dtSec > maxSpeedMps)
    }

    /** Минимальный шаг перемещения: пол [MIN_STEP_M] или доля точности, что шире. */
    fun gateFor(accuracy: Float): Double =
        max(MIN_STEP_M, accuracy.toDouble() * NOISE_FACTOR)

    fun distanceMeters(a: TrackPoint, b: TrackPoint): Double {
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)

        val h = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(lat1) * cos(lat2) * sin(dLon / 2.0) * sin(dLon / 2.0)

        // Haversine great-circle distance on a sphere of EARTH_RADIUS_M.
        return 2.0 * EARTH_RADIUS_M * atan2(sqrt(h), sqrt(1.0 - h))
    }

    /** Длина всего маршрута по вершинам ломаной. */
    fun distanceMeters(points: List<TrackPoint>): Double = (1 until points.size).sumOf { i ->
        distanceMeters(points[i - 1], points[i])
    }

    /**
     * Прореживает трек до [limit] точек равномерной выборкой; первая и последняя точки сохраняются.
     * Если точек не больше [limit] или [limit] меньше двух, трек возвращается как есть.
     */
    fun simplify(points: List<TrackPoint>, limit: Int = MAX_POINTS): List<TrackPoint> {
        if (points.size <= limit || limit < 2) return points
        // For example, 1000 points with limit 600 give a step of about 1.665. Index 599 maps to
        // 999, the last point. coerceAtMost guards against rounding past the end.
        val step = (points.size - 1).toDouble() / (limit - 1)
        return List(limit) { i -> points[((i * step).roundToLong()).toInt().coerceAtMost(points.lastIndex)] }
    }

    // ---- Компактный формат хранения ----
    // "t0;dt,lat,lon;dt,lat,lon" — координаты в 5 знаков, время — в секундах от первой точки.

    fun encode(points: List<TrackPoint>): String {
        // An empty string decodes back to an empty list.
        if (points.isEmpty()) return ""
        val t0 = points.first().timestamp
        return buildString {
            append(t0)
            points.forEach { p ->
                append(';').append((p.timestamp - t0) / 1000)
                    .append(',').append(fixed5(p.lat))
                    .append(',').append(fixed5(p.lon))
            }
        }
    }

    fun decode(text: String?): List<TrackPoint> {
        if (text.isNullOrBlank()) return emptyList()
        val parts = text.split(';')
        if (parts.size < 2) return emptyList()
        // t0 stays in milliseconds while the per-point offsets are in seconds.
        val t0 = parts.getOrNull(0)?.toLongOrNull() ?: return emptyList()
        return parts.drop(1).mapNotNull { part ->
            val f = part.split(',')
            // A malformed segment drops only that point, not the whole track.
            if (f.size < 3) return@mapNotNull null
            TrackPoint(
                timestamp = t0 + (f[0].toLongOrNull() ?: return@mapNotNull null) * 1000,
                lat = f[1].toDoubleOrNull() ?: return@mapNotNull null,
                lon = f[2].toDoubleOrNull() ?: return@mapNotNull null,
            )
        }
    }

    private fun fixed5(v: Double): String {
        // The string is built by hand so the separator is always '.'. For example, 55.7558 gives
        // "55.75580" and -0.5 gives "-0.50000".
        val scaled = (v * 100_000).roundToLong()
        val sign = if (scaled < 0) "-" else ""
        val a = kotlin.math.abs(scaled)
        return "$sign${a / 100_000}." + (a % 100_000).toString().padStart(5, '0')
    }

    /**
     * Проекция маршрута в квадрат для миниатюры. Долгота сжимается на cos средней широты;
     * y уже перевёрнут (0 сверху). Пустой список — если точек меньше двух или весь маршрут
     * в одной точке.
     */
    fun project(points: List<TrackPoint>): List<Pair<Float, Float>> {
        if (points.size < 2) return emptyList()

        val midLat = points.sumOf { it.lat } / points.size
        val kx = cos(Math.toRadians(midLat))

        val xs = points.map { it.lon * kx }
        val ys = points.map { it.lat }
        val minX = xs.min(); val maxX = xs.max()
        val minY = ys.min(); val maxY = ys.max()

        // One shared span keeps the proportions intact. Padding centres the shorter axis: width 2
        // and height 1 give padY 0.5, so y lies in 0.25..0.75.
        val span = max(maxX - minX, maxY - minY)
        // This happens when all points coincide after projection, which would otherwise mean
        // dividing by zero.
        if (span <= 0.0) return emptyList()

        val padX = (span - (maxX - minX)) / 2.0
        val padY = (span - (maxY - minY)) / 2.0

        return points.indices.map { i ->
            val px = ((xs[i] - minX + padX) / span).toFloat()
            val py = ((ys[i] - minY + padY) / span).toFloat()
            px to (1f - py)   // широта растёт вверх, а картинка рисуется сверху вниз
        }
    }
}
