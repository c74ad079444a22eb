package com.zenranex.app.metric

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Pet
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/** No test may leave the machine: the app's server is a closed local port unless set already. */
internal fun keepServerLocal() {
    if (System.getProperty("zenranex.server") == null) System.setProperty("zenranex.server", "http://127.0.0.1:9")
}

internal fun seedPet(name: String, species: Species = Species.CAT): Long =
    runBlocking { Graph.repository.createPet(Pet(name = name, species = species)) }

internal fun records(petId: Long, metric: MetricType): List<HealthRecord> =
    runBlocking { Graph.repository.observeMetric(petId, metric).first() }

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

internal fun ComposeTestRule.waitForDescription(description: String) =
    waitUntil(30_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** As a user: the pet's tile on the pet list, then the metric in the dashboard's menu. */
internal fun ComposeTestRule.openMetric(petName: String, metric: MetricType) {
    waitForText(petName)
    onAllNodesWithText(petName).onFirst().performClick()
    waitForDescription("Меню")
    onNodeWithContentDescription("Меню").performClick()
    // The menu's item of the metric: its title next to its pin button.
    val pin = hasContentDescription("Открепить: ${metric.title}") or hasContentDescription("Закрепить: ${metric.title}")
    onNode(hasText(metric.title) and hasClickAction() and hasAnyDescendant(pin)).performScrollTo().performClick()
    waitForDescription("Назад")
}

internal fun SemanticsNodeInteractionsProvider.clickText(text: String) =
    onNode(hasText(text) and hasClickAction()).performClick()

/** Every text and content description on screen, for failure messages. */
internal fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

/**
 * [waitUntil] whose failure tells what was on screen and [state]. Each poll first lets the main
 * looper run: a view model's coroutine resumes there after each Room call, and a check that reads
 * only the repository would otherwise never let it go on.
 */
internal fun ComposeTestRule.waitOrTell(what: String, state: () -> Any? = { null }, check: () -> Boolean) {
    try {
        waitUntil(30_000) { waitForIdle(); check() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what; state: ${state()}; screen: ${screenTexts()}", e)
    }
}
