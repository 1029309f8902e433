package com.velsarel.wallet

/** State of a call as the caller sees it, with the other party's name when known. */
data class CallStatus(val available: Boolean, val state: String, val fromName: String?)
