package com.velsarel.wallet

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/** Waits (up to [ms]) until some node shows [text]; the stand-ins answer on other threads. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, ms: Long = 20_000) =
    try { waitUntil(ms) { has(text, substring) } } catch (e: Throwable) { println("DEBUG TREE for '$text':\n" + onRoot().printToString(maxDepth = 100)); throw e }

fun SemanticsNodeInteractionsProvider.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
