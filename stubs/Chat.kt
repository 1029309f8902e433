// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: the chat
// rooms of a trip or booking (api/v1/engagements: the room, its messages, live locations, reports, the
// follow-my-trip link) and video-call passes for them (api/v1/engagements/call). A pass names a LiveKit
// server; none runs here (a media server this machine lacks), so a call goes as far as connecting.
// Test controls: `openRoom` between two customers, `say` for the other side's messages, `share` for
// their location and `ring` for their call.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.Instant
import java.util.WeakHashMap

class ChatMessage(val seq: Int, val from: User, val text: String, val at: Instant)
class Spot(val lat: Double, val lng: Double, val at: Instant)

class ChatRoom(val id: String, val title: String, val a: User, val b: User, val travel: String) {
    val messages = mutableListOf<ChatMessage>()
    val spots = HashMap<User, Spot>()
    var open = true
    var reportedBy: User? = null
    /** The call under way: who started it and whether the other side answered. */
    var caller: User? = null
    var answered = false
    fun other(u: User) = if (u == a) b else a
}

private val chats = WeakHashMap<WalletApiStub, MutableList<ChatRoom>>()
val WalletApiStub.rooms: MutableList<ChatRoom> get() = synchronized(chats) { chats.getOrPut(this) { mutableListOf() } }

/** A booking's chat room between two customers; returns its id. */
fun WalletApiStub.openRoom(phoneA: String, phoneB: String, title: String = "Booking", travel: String = "walk"): String = synchronized(lock) {
    ChatRoom("bk~${nextId("room")}", title, user(phoneA)!!, user(phoneB)!!, travel).also { rooms += it }.id
}

fun WalletApiStub.say(room: String, phone: String, text: String) = synchronized(lock) {
    val r = rooms.first { it.id == room }
    r.messages += ChatMessage(r.messages.size + 1, user(phone)!!, text, now())
}

fun WalletApiStub.share(room: String, phone: String, lat: Double, lng: Double) = synchronized(lock) {
    rooms.first { it.id == room }.spots[user(phone)!!] = Spot(lat, lng, now())
}

fun WalletApiStub.ring(room: String, phone: String) = synchronized(lock) {
    rooms.first { it.id == room }.let { it.caller = user(phone)!!; it.answered = false }
}

internal fun WalletApiStub.chatRoutes() {
    fun WalletApiStub.Req.room(): ChatRoom {
        val r = rooms.firstOrNull { it.id == str("room") } ?: throw Fail(404, "This conversation doesn't exist.")
        if (me != r.a && me != r.b) throw Fail(403, "This conversation isn't yours.")
        return r
    }
    fun json(r: ChatRoom, me: User) = mapOf(
        "room" to r.id, "title" to r.title, "otherName" to r.other(me).name, "role" to if (me == r.a) "customer" else "provider",
        "travel" to r.travel, "chatOpen" to r.open, "locationOpen" to r.open, "blocked" to (r.reportedBy != null),
    )
    fun msg(m: ChatMessage, me: User) = mapOf("seq" to m.seq, "text" to m.text, "at" to iso(m.at), "mine" to (m.from == me))

    route("GET", "api/v1/engagements") { mapOf("room" to json(room(), me)) }
    route("GET", "api/v1/engagements/messages") {
        val r = room()
        val after = str("after")?.toIntOrNull() ?: 0
        mapOf("messages" to r.messages.filter { it.seq > after }.map { msg(it, me) }, "chatOpen" to r.open)
    }
    route("POST", "api/v1/engagements/messages") {
        val r = room()
        if (!r.open) throw Fail(409, "This conversation has ended.")
        val text = need("text").trim().take(1000)
        ChatMessage(r.messages.size + 1, me, text, now()).also { r.messages += it }.let { mapOf("message" to msg(it, me)) }
    }
    route("GET", "api/v1/engagements/location") {
        val r = room()
        val s = r.spots[r.other(me)]
        mapOf("available" to r.open, "other" to s?.let { mapOf("lat" to it.lat, "lng" to it.lng, "secondsAgo" to (now().epochSecond - it.at.epochSecond)) })
    }
    route("POST", "api/v1/engagements/location") {
        val r = room()
        if (!r.open) throw Fail(409, "This conversation has ended.")
        r.spots[me] = Spot(num("lat") ?: throw Fail(400, "Missing lat."), num("lng") ?: throw Fail(400, "Missing lng."), now())
        Unit
    }
    route("DELETE", "api/v1/engagements/location") { room().spots.remove(me); Unit }
    route("POST", "api/v1/engagements/report") {
        val r = room()
        r.open = false; r.reportedBy = me; r.spots.clear(); r.caller = null
        Unit
    }
    route("POST", "api/v1/engagements/share") { mapOf("url" to "${url}t/${room().id}") }
    route("GET", "api/v1/engagements/call") {
        val r = room()
        val state = when {
            r.caller == null -> ""
            r.answered -> "active"
            r.caller == me -> "outgoing"
            else -> "incoming"
        }
        mapOf("available" to r.open, "call" to mapOf("state" to state, "fromName" to r.caller?.name))
    }
    route("POST", "api/v1/engagements/call") {
        val r = room()
        if (!r.open) throw Fail(409, "This conversation has ended.")
        when (need("action")) {
            "start" -> { r.caller = me; r.answered = false }
            "answer" -> if (r.caller == r.other(me)) r.answered = true else throw Fail(409, "No one is calling.")
            "decline" -> { r.caller = null; return@route Unit }
            else -> throw Fail(400, "Unknown action.")
        }
        mapOf("url" to "ws://127.0.0.1:7880", "token" to "lk.${r.id}.${me.id}.${hex(8)}")
    }
    route("DELETE", "api/v1/engagements/call") { room().let { it.caller = null; it.answered = false }; Unit }
}
