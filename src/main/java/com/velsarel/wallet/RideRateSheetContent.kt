/*
 * Builds the submit pill of a review sheet, labeled Sending… while working is true and given
 * canSend. A click clears error and marks working, then on the given scope sends stars, the
 * trimmed comment and, only for a driver rating, paidMore to model.rate. The remember keys are the
 * plain values, while the state holders are read at click time.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RideRateSheetContent(
    private val canSend: Boolean,
    private val scope: CoroutineScope,
    private val model: RideModel,
    private val review: RideReview,
    private val ratingDriver: Boolean,
    private val back: () -> Unit,
    private val working: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val stars: MutableState<Int>,
    private val comment: MutableState<String>,
    private val paidMore: MutableState<Boolean>,
) {

    val content: @Composable ColumnScope.() -> Unit = {
        PrimaryPill(
            if (working.value) "Sending\u2026" else "Submit review",
            canSend,
            onClick = remember(scope, model, review, ratingDriver, back) {
                {
                    working.value = true
                    error.value = null
                    scope.launch {
                        try {
                            // The paid-more answer is only sent when rating a driver
                            model.rate(
                                review,
                                stars.value,
                                comment.value.trim(),
                                if (ratingDriver) paidMore.value else null,
                            )
                            // back is skipped when rate throws, leaving error set to the
                            // exception's message instead.
                            back()
                        } catch (e: Exception) {
                            error.value = e.message
                        }
                        // Cleared after both a success and a caught failure, which restores the
                        // Submit review label.
                        working.value = false
                    }
                }
            },
        )
    }
}
