// A stand-in for the VelsaRel wallet server's push devices (Push.register / Push.unregister):
// POST api/v1/devices {token, platform, lang} keeps this phone's FCM token for the session that sent it,
// DELETE api/v1/devices {token} drops it; a session that is logged out or revoked takes its devices with it.
// Tests read what is kept through `devices`.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Req

/** A registered phone: its FCM token, the session and customer (international digits) it came with, what it said of itself. */
class Device(val token: String, val session: String, val phone: String, val platform: String, val lang: String)

private val deviceTables = java.util.WeakHashMap<WalletApiStub, MutableMap<String, Device>>()

private val WalletApiStub.table: MutableMap<String, Device>
    get() = synchronized(deviceTables) { deviceTables.getOrPut(this) { LinkedHashMap() } }

/** The devices push can reach now: those whose session is still signed in. */
val WalletApiStub.devices: List<Device>
    get() = synchronized(lock) { table.values.filter { it.session in tokens } }

private val Req.session get() = headers["authorization"].orEmpty().removePrefix("Bearer ").trim()

internal fun WalletApiStub.pushRoutes() {
    // A token belongs to one phone: registering it again moves it to this session.
    route("POST", "api/v1/devices") {
        val token = need("token")
        table[token] = Device(token, session, me.phone, str("platform") ?: "android", str("lang") ?: "en")
        Unit
    }
    route("DELETE", "api/v1/devices") {
        val token = need("token")
        if (table[token]?.phone != me.phone) throw Fail(404, "That device isn't registered.")
        table -= token
        Unit
    }
}
