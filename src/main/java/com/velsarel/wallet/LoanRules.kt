package com.velsarel.wallet

/** Which actions a loan offers, by its status and whether this account is the lender. */
object LoanRules {
    /**
     * Lender and borrower never get the same action; other statuses get none.
     */
    fun actions(status: String, lent: Boolean): List<String> = when {
        status == "offered" && !lent -> listOf("decline", "accept")
        status == "offered" && lent -> listOf("withdraw")
        status == "active" && !lent -> listOf("repay")
        status == "active" && lent -> listOf("forgive")
        else -> emptyList()
    }
}
