// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine:
// what the app reads when the wallet opens — balance, activity, identity check, notifications,
// promo cards and the service gates (Store.refresh, Store.refreshUnread, Store.loadServices).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User

internal fun kycTitle(stage: String): String = when (stage) {
    "approved" -> "Your identity check is approved."
    "rejected" -> "Your identity check was not approved."
    "info_requested" -> "We need more information for your identity check."
    else -> "Your identity check has changed."
}

/** GET api/v1/kyc: the stage comes from the documents in the safe until it is sent for review. */
internal fun WalletApiStub.kycCheck(u: User): Map<String, Any?> {
    val done = kycRequired.map { r -> u.docs.any { it.kind in r.kinds } }
    val stage = u.kycStage ?: when {
        done.all { it } -> "ready"
        done.none { it } -> "not_started"
        else -> "missing"
    }
    return mapOf(
        "status" to kycStatus(stage), "stage" to stage, "note" to u.kycNote,
        "required" to kycRequired.mapIndexed { i, r ->
            mapOf("key" to r.key, "kinds" to r.kinds, "en" to r.en, "sw" to r.sw, "done" to done[i])
        },
        "canSubmit" to (done.all { it } && (stage == "ready" || stage == "info_requested")),
    )
}

private fun kycStatus(stage: String) = when (stage) {
    "approved" -> "verified"; "rejected" -> "rejected"; "in_review" -> "pending"; else -> "unverified"
}

private fun line(l: WalletApiStub.Line) = mapOf(
    "currency" to l.currency, "balance" to l.balance, "available" to l.balance - l.reserved, "reservedForPayouts" to l.reserved,
)

internal fun WalletApiStub.walletRoutes() {
    route("GET", "api/v1/balance") {
        val u = me
        val check = kycCheck(u)
        line(u.main) + mapOf(
            "kyc" to mapOf("status" to check["status"], "note" to u.kycNote),
            "usd" to u.lines["USD"]?.takeIf { u.currency != "USD" }?.let(::line),
            "crypto" to u.lines["USDT"]?.let(::line),
            "usdAccounts" to usdAccounts,
            "fees" to mapOf("topUpPercent" to topUpPercent, "payoutPercent" to payoutPercent),
            "abroad" to corridors.map { mapOf("currency" to it.currency, "country" to it.country, "send" to it.send, "topUp" to it.topUp) },
        )
    }

    route("GET", "api/v1/transactions") {
        mapOf("transactions" to me.txns.asReversed().map {
            mapOf(
                "id" to it.id, "lineType" to it.lineType, "status" to it.status, "amount" to it.amount, "fee" to it.fee,
                "currency" to it.currency, "createdAt" to iso(it.createdAt), "counterparty" to it.counterparty,
            )
        })
    }

    route("GET", "api/v1/kyc") { kycCheck(me) }
    route("POST", "api/v1/kyc") {
        val u = me
        if (kycCheck(u)["canSubmit"] != true) throw Fail(409, "Add the missing documents first.")
        u.kycStage = "in_review"; u.kycNote = null
        kycCheck(u)
    }

    // Notifications, newest first; `before` is the id of the last one already shown.
    route("GET", "api/v1/notifications") {
        val all = me.notices.asReversed()
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val from = query["before"]?.let { b -> all.indexOfFirst { it.id == b }.let { i -> if (i < 0) all.size else i + 1 } } ?: 0
        val page = all.drop(from).take(limit)
        val sw = query["lang"] == "sw"
        mapOf(
            "items" to page.map {
                mapOf(
                    "id" to it.id, "kind" to it.kind, "title" to (if (sw) it.titleSw ?: it.title else it.title),
                    "body" to (if (sw) it.bodySw ?: it.body else it.body), "tab" to it.tab, "ref" to it.ref, "url" to it.url,
                    "createdAt" to iso(it.createdAt), "read" to it.read,
                )
            },
            "unread" to me.notices.count { !it.read },
            "next" to (if (from + page.size < all.size) page.lastOrNull()?.id else null),
        )
    }
    route("POST", "api/v1/notifications/read") {
        val ids = list("ids")?.map { it.toString() }?.toSet()
        me.notices.filter { bool("all") || (ids != null && it.id in ids) }.forEach { it.read = true }
        mapOf("unread" to me.notices.count { !it.read })
    }

    route("GET", "api/app/content", auth = false) { mapOf("cards" to promos.toList()) }

    // Service gates: Store.loadServices probes these (the paths the app's Check*Service.kt probes read;
    // any 2xx = live, bills and tickets only with a non-empty list). A service switched off (setService)
    // answers 404 on all its paths. Each area's file replaces its probe route with the real one.
    route("GET", "api/v1/shop/stores") { mapOf("stores" to emptyList<Any>()) }
    route("GET", "api/v1/bills") { mapOf("billers" to emptyList<Any>()) }
    route("GET", "api/v1/tickets") { mapOf("routes" to emptyList<Any>()) }
    route("GET", "api/v1/purpose") { mapOf("gifts" to emptyList<Any>()) }
    route("GET", "api/v1/loans") { mapOf("loans" to emptyList<Any>()) }
    route("GET", "api/v1/family") { mapOf("family" to emptyList<Any>()) }
    route("GET", "api/v1/pots") { mapOf("organised" to emptyList<Any>(), "joined" to emptyList<Any>()) }
    route("GET", "api/v1/safe") {
        mapOf(
            "docs" to me.docs.map {
                mapOf("id" to it.id, "kind" to it.kind, "label" to it.label, "number" to it.number, "expiresOn" to it.expiresOn, "mime" to it.mime)
            },
            "shares" to emptyList<Any>(),
        )
    }
    route("GET", "api/v1/scam") { mapOf("reported" to (intl(need("phone")) in reportedPhones)) }
}
