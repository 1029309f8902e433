/*
 * Shows SoloIntro inside a lazy list item. Each text that SoloIntro reports is passed through Sw.t
 * and sent with soloSheetSend.
 */
package com.velsarel.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class SoloIntroContent(
    private val scope: CoroutineScope,
    private val chat: SoloChat,
    private val store: Store,
) {
    @Composable
    fun Content(item: LazyItemScope) = SoloIntro({ text ->
        val translatedText = Sw.t(text)
        soloSheetSend(scope, chat, store, translatedText)
    })
}
