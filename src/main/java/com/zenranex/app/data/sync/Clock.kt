package com.zenranex.app.data.sync

import java.time.Instant
import kotlin.math.abs

/**
 * Сравнение часов устройства с часами сервера.
 */
object Clock {
    /** Один час, в мс: с такого расхождения стоит предупреждать. */
    const val WARN_FROM = 60L * 60L * 1000L

    /** Смещение часов устройства относительно сервера, в мс. 0, если время сервера не разбирается. */
    fun offset(serverNow: String, deviceNow: Long = System.currentTimeMillis()): Long {
        // An unparseable server time gives offset 0, so worthWarning never fires for it.
        val server = runCatching { Instant.parse(serverNow) }.getOrNull() ?: return 0L
        return server.toEpochMilli() - deviceNow
    }

    /**
     * The sign is ignored and the bound is inclusive, so exactly 3,600,000 ms either way warns.
     */
    fun worthWarning(offsetMillis: Long): Boolean = abs(offsetMillis) >= WARN_FROM

    /** Короткая формулировка для экрана: «Часы устройства отстают на 3 ч.». */
    fun describe(offsetMillis: Long): String {
        // Example: 10,800,000 ms is 180 min, shown as "3 ч.". Hours are truncated, so 90 min shows
        // "1 ч.".
        val minutes = abs(offsetMillis) / 60_000
        val human = if (minutes < 60) "$minutes мин." else "${minutes / 60} ч."
        // A positive offset means the server is ahead, so the device lags. An offset of 0 reads as
        // "спешат".
        val how = if (offsetMillis > 0) "отстают" else "спешат"
        return "Часы устройства $how на $human"
    }

    /**
     * Локальная запись новее, если она позже серверной.
     * Если серверную дату не разобрать, побеждает локальная.
     */
    fun localIsNewer(localMillis: Long, serverUpdatedAt: String): Boolean {
        val server = runCatching { Instant.parse(serverUpdatedAt) }.getOrNull() ?: return true
        // Strict comparison, so equal timestamps keep the server copy.
        return localMillis > server.toEpochMilli()
    }
}
