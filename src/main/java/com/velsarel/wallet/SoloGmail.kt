package com.velsarel.wallet

/** Whether Gmail is available and connected, and the connected address if any. */
data class SoloGmail(val available: Boolean, val connected: Boolean, val email: String?)
