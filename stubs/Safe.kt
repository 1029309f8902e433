// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: the ID
// safe (Safe.kt) — the customer's documents with their bytes (multipart upload, download, delete) and
// share links that end: each link opens its documents until it expires or is revoked, then stops
// answering. The link itself is served here too (GET s/<token>), as the recipient would open it.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Doc
import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Reply
import com.velsarel.wallet.stubs.WalletApiStub.Req
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Instant
import java.util.WeakHashMap

class ShareLink(
    val id: String, val token: String, val recipient: String, val docIds: List<String>, val expiresAt: Instant,
    var revoked: Boolean = false, var opens: Int = 0,
)

/** Each customer's share links, oldest first. */
private val shareLinks = WeakHashMap<User, MutableList<ShareLink>>()

val WalletApiStub.User.links: MutableList<ShareLink> get() = shareLinks.getOrPut(this) { mutableListOf() }

private fun WalletApiStub.live(s: ShareLink) = !s.revoked && now().isBefore(s.expiresAt)

/** The parts of a multipart/form-data body: name -> (content type, bytes). */
private fun Req.parts(): Map<String, Pair<String?, ByteArray>> {
    val boundary = headers["content-type"].orEmpty().substringAfter("boundary=", "")
    if (boundary.isEmpty()) throw Fail(400, "Send the document as multipart/form-data.")
    // ISO-8859-1 maps each byte to one char, so the file bytes come back unchanged.
    return String(raw, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { part ->
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: throw Fail(400, "A part has no name.")
        val type = Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
        name to (type to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}

private fun Req.doc(): Doc = me.docs.firstOrNull { it.id == params["id"] } ?: throw Fail(404, "That document isn't in your safe.")

internal fun WalletApiStub.safeRoutes() {
    route("GET", "api/v1/safe") {
        mapOf(
            "docs" to me.docs.map {
                mapOf("id" to it.id, "kind" to it.kind, "label" to it.label, "number" to it.number, "expiresOn" to it.expiresOn, "mime" to it.mime)
            },
            "shares" to me.links.map {
                mapOf("id" to it.id, "recipient" to it.recipient, "docCount" to it.docIds.size, "expiresAt" to iso(it.expiresAt),
                    "revoked" to it.revoked, "live" to live(it), "opens" to it.opens)
            },
        )
    }
    route("POST", "api/v1/safe/docs") {
        val p = parts()
        fun text(k: String) = p[k]?.second?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
        val (mime, bytes) = p["file"] ?: throw Fail(400, "Missing file.")
        if (bytes.size > 5 * 1024 * 1024) throw Fail(413, "That file is too large (5 MB at most).")
        val d = Doc(nextId("doc"), text("kind") ?: throw Fail(400, "Missing kind."), text("label"), text("number"),
            text("expiresOn"), mime ?: "application/octet-stream", bytes)
        me.docs += d
        mapOf("id" to d.id)
    }
    route("GET", "api/v1/safe/docs/{id}") { doc().let { Reply(bytes = it.bytes, type = it.mime) } }
    route("DELETE", "api/v1/safe/docs/{id}") { me.docs -= doc(); emptyMap<String, Any?>() }
    route("POST", "api/v1/safe/shares") {
        val u = me
        val ids = list("docIds").orEmpty().map { it.toString() }
        if (ids.isEmpty() || ids.any { id -> u.docs.none { it.id == id } }) throw Fail(400, "Pick documents from your safe.")
        val recipient = str("recipient")?.trim()?.takeIf { it.length >= 2 } ?: throw Fail(400, "Say who it is for.")
        val hours = num("hours")?.toLong()?.takeIf { it in 1..168 } ?: throw Fail(400, "A link lasts 1 to 168 hours.")
        val s = ShareLink(nextId("shr"), hex(16), recipient, ids, now().plusSeconds(hours * 3600))
        u.links += s
        mapOf("url" to url + "s/" + s.token)
    }
    route("DELETE", "api/v1/safe/shares/{id}") {
        (me.links.firstOrNull { it.id == params["id"] } ?: throw Fail(404, "That link isn't yours.")).revoked = true
        emptyMap<String, Any?>()
    }
    // The link the recipient opens: the shared documents while it lives; a revoked or expired link is gone.
    route("GET", "s/{token}", auth = false) {
        val (u, s) = users.values.firstNotNullOfOrNull { u -> u.links.firstOrNull { it.token == params["token"] }?.let { u to it } }
            ?: throw Fail(404, "There is no such link.")
        if (!live(s)) throw Fail(410, "This link has ended.")
        s.opens++
        mapOf("recipient" to s.recipient, "owner" to u.name, "docs" to u.docs.filter { it.id in s.docIds }.map {
            mapOf("kind" to it.kind, "label" to it.label, "number" to it.number, "expiresOn" to it.expiresOn, "mime" to it.mime)
        })
    }
}
