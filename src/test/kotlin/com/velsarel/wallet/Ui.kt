package com.velsarel.wallet

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString

/** Waits (up to [ms]) until some node shows [text]; the stand-ins answer on other threads. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, ms: Long = 20_000) =
    try { waitUntil(ms) { has(text, substring) } } catch (e: Throwable) { println("DEBUG TREE for '$text':\n" + onRoot().printToString(maxDepth = 100)); throw e }

fun SemanticsNodeInteractionsProvider.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Taps the first node matching [m] once it shows (scrolled to, with [scroll]) and stays put: a page still loading
 * moves it, and a tap that the node moves away from is lost.
 */
fun ComposeTestRule.tapWhenStill(m: SemanticsMatcher, scroll: Boolean = false) {
    var seen: Rect? = null
    fun still() = onAllNodes(m).fetchSemanticsNodes().firstOrNull()?.boundsInRoot.let { (it != null && it == seen).also { _ -> seen = it } }
    try {
        waitUntil(20_000) { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        if (scroll) runCatching { onAllNodes(m).onFirst().performScrollTo() }
        waitUntil(20_000) { still() }
    } catch (e: Throwable) { println("DEBUG TREE for $m:\n" + onRoot().printToString(maxDepth = 100)); throw e }
    onAllNodes(m).onFirst().performClick()
}
