package com.velsarel.wallet

/** One lean inbox row — who, the subject, the received date, and a readable preview. */
data class SoloEmail(val id: String, val from: String, val subject: String, val date: String, val snippet: String?)
