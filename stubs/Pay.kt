// A stand-in for the VelsaRel wallet's server, for tests and the start command on this machine: paying a
// shop by its number (api/v1/shop-pay: the look-up and the payment, which moves the money from the payer's
// wallet to the shop owner's), the business shop code (api/business/shop-code), and QR collections
// (api/v1/qr-collections: a QR for an amount, served as a PNG at qr/<ref>.png; `payQr` is the payer's side,
// as M-Pesa would pay it, crediting the customer who made it).
package com.velsarel.wallet.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.Reply
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.WeakHashMap
import javax.imageio.ImageIO

class PayShop(val code: String, val name: String, val owner: User, val verified: Boolean)
class QrCollect(val ref: String, val accountRef: String, val user: User, val amount: Long, var paid: Boolean = false)

class PayStub {
    val shops = mutableListOf<PayShop>()
    val qrs = mutableListOf<QrCollect>()
    /** Answers already given, by payer and idempotency key. */
    val done = HashMap<String, Any?>()
}

private val pays = WeakHashMap<WalletApiStub, PayStub>()
val WalletApiStub.pay: PayStub get() = synchronized(pays) { pays.getOrPut(this) { PayStub() } }

/** Opens a shop for the customer [ownerPhone]; returns its 7-digit number. */
fun WalletApiStub.openShopCode(ownerPhone: String, name: String, verified: Boolean = true): String = synchronized(lock) {
    val code = "${4_000_000 + pay.shops.size * 7 + 11}"
    pay.shops += PayShop(code, name, user(ownerPhone)!!, verified)
    code
}

/** The payer's side of a QR collection: M-Pesa pays it, and the money reaches the customer who made it. */
fun WalletApiStub.payQr(ref: String) = synchronized(lock) {
    val q = pay.qrs.first { it.ref == ref && !it.paid }
    q.paid = true
    post(q.user, "qr_collection", q.amount.toDouble(), q.user.currency, "M-Pesa · QR ${q.accountRef}")
    Unit
}

private fun png(text: String): ByteArray {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

internal fun WalletApiStub.payRoutes() {
    fun shop(code: String?) = pay.shops.firstOrNull { it.code == code?.trim() } ?: throw Fail(404, "No shop has that number. Check it and try again.")
    // Purpose money's shops (stubs/Purpose.kt) answer the same lookup for their own codes.
    val purposeShops = handler("GET", "api/v1/shop-pay")
    route("GET", "api/v1/shop-pay") {
        val s = pay.shops.firstOrNull { it.code == need("code").trim() } ?: return@route purposeShops?.invoke(this) ?: shop(need("code"))
        mapOf("name" to s.name, "verified" to s.verified, "currency" to s.owner.currency)
    }
    route("POST", "api/v1/shop-pay") {
        val key = "${me.id}:${need("idempotencyKey")}"
        pay.done[key]?.let { return@route it }
        val s = shop(need("code"))
        if (s.owner == me) throw Fail(400, "You can't pay your own shop.")
        val amount = num("amount")?.toLong()?.takeIf { it > 0 } ?: throw Fail(400, "Enter an amount.")
        post(me, "qr_payment", -amount.toDouble(), me.currency, s.name)
        post(s.owner, "qr_payment_received", amount.toDouble(), s.owner.currency, me.name)
        mapOf("reference" to nextId("shp"), "amount" to amount, "shopName" to s.name).also { pay.done[key] = it }
    }
    route("GET", "api/business/shop-code") {
        val s = pay.shops.firstOrNull { it.owner == me } ?: throw Fail(404, "No business account.")
        mapOf("url" to "${url}pay/${s.code}", "number" to s.code, "name" to s.name, "verified" to s.verified)
    }
    route("POST", "api/v1/qr-collections") {
        val amount = num("amount")?.toLong()?.takeIf { it > 0 } ?: throw Fail(400, "Enter an amount.")
        val q = QrCollect(nextId("qrc"), "VR" + hex(3).uppercase(), me, amount).also { pay.qrs += it }
        mapOf("reference" to q.ref, "accountRef" to q.accountRef, "qrPng" to "${url}qr/${q.ref}.png", "amount" to amount,
            "expiresAt" to iso(now().plusSeconds(900)))
    }
    route("GET", "qr/{file}", auth = false) {
        val q = pay.qrs.firstOrNull { "${it.ref}.png" == params["file"] } ?: throw Fail(404, "No such QR.")
        Reply(bytes = png("velsarel:qr:${q.accountRef}:${q.amount}"), type = "image/png")
    }
}
