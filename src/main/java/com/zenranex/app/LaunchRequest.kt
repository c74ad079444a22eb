package com.zenranex.app

/**
 * Запрос на переход к нужному месту при открытии приложения.
 *
 * [nonce] отличает друг от друга запросы с одинаковыми остальными полями.
 */
internal data class LaunchRequest(
    val petId: Long? = null,
    /** Слот дозы — переход к экрану лекарства. */
    val doseSlot: String? = null,
    /** true — переход к сеансу активности. */
    val activitySession: Boolean = false,
    /** true — переход в Аккаунт. */
    val account: Boolean = false,
    val nonce: Int = 0,
)
