package com.velsarel.wallet

/** A call link together with its access token. */
data class CallPass(val url: String, val token: String)
