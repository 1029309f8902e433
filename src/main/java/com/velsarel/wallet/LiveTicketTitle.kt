package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Shows the text large and bold. */
@Composable
internal fun ticketTitle(text: String) = T(text, 26, FontWeight.Bold)
