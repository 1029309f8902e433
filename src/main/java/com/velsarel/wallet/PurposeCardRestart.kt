/*
 * Holds every argument of a purpose card recomposition, including the dirty and changed flag
 * words, as a (Composer?, Int) -> Unit, so the call can be replayed later with a composer and new
 * flags.
 */
package com.velsarel.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

internal class PurposeCardRestart(
    private val icon: ImageVector,
    private val tone: Long,
    private val iconTintAlpha: Float,
    private val iconDesc: String?,
    private val items: List<*>,
    private val planTag: String?,
    private val heading: String,
    private val blurb: String,
    private val tint: Long,
    private val tintAlpha: Float?,
    private val action: (@Composable () -> Unit)?,
    private val dirty: Int,
    private val dirty1: Int,
    private val changed: Int,
) : (Composer?, Int) -> Unit {
    /**
     * The captured dirty, dirty1 and changed values are forwarded unchanged, next to this
     * invocation's composer and changedFlags.
     */
    override fun invoke(composer: Composer?, changedFlags: Int) {
        purposeCardRecompose(
            icon, tone, iconTintAlpha, iconDesc, items, planTag, heading, blurb,
            tint, tintAlpha, action, dirty, dirty1, changed, composer, changedFlags,
        )
    }
}
