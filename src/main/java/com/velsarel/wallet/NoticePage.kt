package com.velsarel.wallet

/** One /api/v1/notifications response: a page of notices, the unread count and the next-page cursor. */
data class NoticePage(val items: List<Notice>, val unread: Int, val next: String?)
