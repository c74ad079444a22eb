package com.zenranex.app.data.net

import ru.zalravik.protocol.AppRelease

/**
 * Предлагать ли обновиться — чистое решение без I/O.
 *
 * Не предлагаем, если релиза нет, он не новее установленного или именно эту версию уже
 * отклонили.
 */
object UpdateOffer {

    /** Релиз, о котором стоит спросить, либо `null`, если не надо. */
    fun decide(release: AppRelease?, installed: Int, dismissed: Int): AppRelease? = when {
        release == null -> null
        // Installed 42 and release 42 gives null.
        release.versionCode <= installed -> null
        // Only the exact dismissed version is skipped; later ones are offered.
        release.versionCode == dismissed -> null
        else -> release
    }
}
