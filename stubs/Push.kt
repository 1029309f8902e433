// A stand-in for the VelsaRel wallet server's push devices (Push.register / Push.unregister):
// POST api/v1/devices {token, platform, lang} keeps this phone's FCM token for the signed-in customer,
// DELETE api/v1/devices {token} drops it. Tests read what is kept through `devices`.
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail

/** A registered phone: its FCM token, the customer (international digits) and what it said of itself. */
class Device(val token: String, val phone: String, val platform: String, val lang: String)

private val deviceTables = java.util.WeakHashMap<WalletApiStub, MutableMap<String, Device>>()

/** Registered devices by FCM token (guarded by `lock`). */
val WalletApiStub.devices: MutableMap<String, Device>
    get() = synchronized(deviceTables) { deviceTables.getOrPut(this) { LinkedHashMap() } }

internal fun WalletApiStub.pushRoutes() {
    // A token belongs to one phone: registering it again moves it to this customer.
    route("POST", "api/v1/devices") {
        val token = need("token")
        devices[token] = Device(token, me.phone, str("platform") ?: "android", str("lang") ?: "en")
        Unit
    }
    route("DELETE", "api/v1/devices") {
        val token = need("token")
        if (devices[token]?.phone != me.phone) throw Fail(404, "That device isn't registered.")
        devices -= token
        Unit
    }
}
