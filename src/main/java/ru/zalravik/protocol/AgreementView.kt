package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Текст согласия перед входом: версия и абзацы. */
@Serializable
data class AgreementView(
    val version: String,
    val paragraphs: List<String> = emptyList(),
)
