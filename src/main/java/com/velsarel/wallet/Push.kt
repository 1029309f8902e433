/*
 * Registers this device's Firebase push token for a session with the main API and the ride server,
 * removes both on logout, and turns push data into an in-app destination. register first lets each
 * registry retry with the old session's delete callback, then registers with the main API. Only if
 * that succeeds does it register with the ride server. unregister runs in reverse: ride logout,
 * Firebase token deletion, then main deletion. tab and route are pure lookups over the push data
 * map.
 */
package com.velsarel.wallet

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import kotlin.coroutines.resume

/** FCM plumbing. */
object Push {
    const val CHANNEL = "velsarel"

    fun createChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "VelsaRel", NotificationManager.IMPORTANCE_HIGH))
    }

    /**
     * Both registries share the same encrypted preferences file and master key and differ only by
     * the prefix given to PushRegistry: "" for the main API, "ride." for the ride server.
     */
    private fun registry(ctx: Context, prefix: String = ""): PushRegistry {
        val prefs = EncryptedSharedPreferences.create(
            ctx,
            "velsarel_push_v2",
            MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        return PushRegistry(prefs, prefix)
    }

    fun rideRegistry(ctx: Context): PushRegistry = registry(ctx, "ride.")

    /**
     * A failed Firebase task resumes with null instead of throwing, so register returns false when
     * no token is available.
     */
    private suspend fun fcmToken(): String? = suspendCancellableCoroutine { k ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task -> k.resume(if (task.isSuccessful) task.result else null) }
    }

    /**
     * Returns a suspend lambda bound to this session, so the registry can call it later with
     * whatever token it decides to send.
     */
    private fun post(session: String): suspend (String) -> Unit = { token ->
        Api(session).call(
            "POST", "api/v1/devices",
            body = JSONObject().put("token", token).put("platform", "android").put("lang", Sw.lang)
        )
    }

    fun delete(session: String): suspend (String) -> Unit = { token ->
        Api(session).call("DELETE", "api/v1/devices", body = JSONObject().put("token", token))
    }

    /**
     * RideFailure is rethrown as ApiError, keeping the status, so registry callbacks only have to
     * handle ApiError.
     */
    private fun ridePost(session: String): suspend (String) -> Unit = { token ->
        try {
            RideServer(session).registerPushDevice(token)
        } catch (cause: RideFailure) {
            throw ApiError(cause.message ?: "Ride", cause.status)
        }
    }

    /**
     * The token argument is ignored because ride logout needs only the session, which is why
     * callers pass an empty string.
     */
    fun rideLogout(session: String): suspend (String) -> Unit = {
        try {
            RideServer(session).logoutPushDevice()
        } catch (cause: RideFailure) {
            throw ApiError(cause.message ?: "Ride", cause.status)
        }
    }

    suspend fun register(ctx: Context, session: String, isCurrent: () -> Boolean, token: String? = null): Boolean {
        val registry = registry(ctx)
        registry.retryPending { oldSession, oldToken -> delete(oldSession)(oldToken) }
        val stableToken = token ?: fcmToken() ?: return false
        // When main registration fails, the ride server is never contacted and the caller gets
        // false.
        if (!registry.register(session, stableToken, isCurrent, post(session), delete(session))) return false
        val rideRegistry = rideRegistry(ctx)
        rideRegistry.retryPending { oldSession, _ -> rideLogout(oldSession)("") }
        // The ride registry's result is not checked, so register returns true whenever the main
        // registration succeeded.
        rideRegistry.register(session, stableToken, isCurrent, ridePost(session), rideLogout(session))
        return true
    }

    /** Every step has a 5s timeout. */
    suspend fun unregister(ctx: Context, session: String) {
        // Finish the cleanup even if the calling coroutine is cancelled.
        withContext(NonCancellable) {
            // Each step has its own 5-second limit. A timeout yields null and the next step still
            // runs, so the whole call takes at most about 15 seconds.
            withTimeoutOrNull(5_000) {
                rideRegistry(ctx).unregister(session) { oldSession, _ -> rideLogout(oldSession)("") }
            }
            withTimeoutOrNull(5_000) {
                suspendCancellableCoroutine<Unit> { k ->
                    FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { k.resume(Unit) }
                }
            }
            withTimeoutOrNull(5_000) {
                registry(ctx).unregister(session) { oldSession, oldToken -> delete(oldSession)(oldToken) }
            }
        }
    }

    /** Maps a push's data to a tab, or null. */
    fun tab(data: Map<String, String?>): Tab? {
        val kind = data["kind"] ?: return null
        val t = data["tab"].let {
            // Tab "pay" is always remapped by kind. For example, kind "loan_offer" becomes
            // "services" and then Tab.EXPLORE, while an unlisted kind becomes "overview" and then
            // Tab.HOME.
            if (it == "pay") when (kind) {
                "loan_offer"        -> "services"
                "mchezo_invite",
                "mchezo_payout"     -> "save"
                else                -> "overview"
            } else it
        }
        return when (t) {
            "overview"  -> Tab.HOME
            "pay"       -> Tab.PAY
            "business"  -> Tab.BUSINESS
            "save"      -> Tab.SAVE
            "services"  -> Tab.EXPLORE
            "transfers" -> Tab.ACTIVITY
            else        -> null
        }
    }

    /** Where a push should land, or null. */
    fun route(data: Map<String, String?>): DeepLink? {
        val kind = data["kind"] ?: return null
        val ref = data["ref"]
        if (kind in setOf("chat_message", "call_incoming", "arrival_near", "arrival_here") && ref != null)
            return DeepLink.Room(ref)
        // The order ref must parse as an Int. Ref "42" gives Shop("order/42"), while "abc" falls
        // through to the later checks.
        if (kind in setOf("order_accepted", "order_declined", "order_shipped", "order_delivered", "order_cancelled")
            && ref?.toIntOrNull() != null) return DeepLink.Shop("order/$ref")
        if (kind == "shop_message") return DeepLink.Shop("inbox")
        // Kind-specific routes are checked before these tab overrides, so a chat_message with a
        // ref still opens its room even when tab is "cards".
        if (data["tab"] == "cards") return DeepLink.Cards
        if (data["tab"] == "report") return DeepLink.Report
        return tab(data)?.let { DeepLink.OpenTab(it) }
    }
}
