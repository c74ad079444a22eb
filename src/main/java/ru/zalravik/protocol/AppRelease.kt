package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Последний выпуск приложения: его versionCode и путь к APK на сервере. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val path: String,
)
