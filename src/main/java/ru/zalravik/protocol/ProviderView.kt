package ru.zalravik.protocol

import kotlinx.serialization.Serializable

/** Провайдер: имя и отображаемое название. */
@Serializable
data class ProviderView(val name: String, val title: String)
