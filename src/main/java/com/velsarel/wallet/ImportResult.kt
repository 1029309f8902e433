/*
 * Per-item outcome with a title, a success flag, optional error text and a skipped-photo count.
 */
package com.velsarel.wallet

data class ImportResult(val title: String, val ok: Boolean, val error: String?, val skippedPhotos: Int)
