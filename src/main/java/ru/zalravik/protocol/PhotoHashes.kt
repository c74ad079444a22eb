package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Список хешей фотографий. */
@Serializable
data class PhotoHashes(val hashes: List<String> = emptyList())
