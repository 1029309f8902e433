package com.velsarel.wallet

// One message in an engagement chat; mine messages read from the right.
data class EngagementMessage(val seq: Int, val text: String, val at: String, val mine: Boolean)
