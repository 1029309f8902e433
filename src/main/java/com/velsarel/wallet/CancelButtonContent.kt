package com.velsarel.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelButtonContent(
    private val cancelling: MutableState<PurposeGift?>,
) {
    @Composable
    fun Content() {
        TextButton(onClick = { cancelling.value = null }) { Text("Keep it", color = K.ink) }
    }
}
