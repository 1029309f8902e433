package com.velsarel.wallet

import java.net.URI

/** One web result: title, link, optional source and snippet. */
data class SoloWebItem(
    val title: String,
    val url: String,
    val source: String?,
    val snippet: String?,
) {
    /** Host of [url] without "www.", falling back to [source] or "". */
    val host: String
        get() = runCatching { URI(url).host }.getOrNull()?.removePrefix("www.")
            ?: source ?: ""
}
