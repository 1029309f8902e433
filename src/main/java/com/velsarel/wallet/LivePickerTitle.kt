package com.velsarel.wallet

import androidx.compose.runtime.Composable

/** A picker option's text at size 15. */
@Composable
internal fun pickerTitle(o: String) = T(o, 15)
