package com.velsarel.wallet

import android.content.SharedPreferences
import java.util.concurrent.CancellationException

/**
 * Orchestration of push-token registration. All backend calls are injected as lambdas and
 * SharedPreferences is a constructor dep.
 *
 * The pending-delete slot holds the (session, token) pair that must be DELETEd.
 */
class PushRegistry(
    private val prefs: SharedPreferences,
    private val prefix: String = "",
) {
    /**
     * Prefixing every key lets several registries share one prefs file without their slots
     * colliding.
     */
    private fun prefixedKey(name: String): String = prefix + name

    /** Token uploaded for the session currently in prefs (null if none). */
    val registered: String?
        get() = prefs.getString(prefixedKey("token"), null)

    /** Token to DELETE on next retry (null if nothing pending). */
    val pendingDelete: Pair<String, String>?
        get() = prefs.getString(prefixedKey("pendingSession"), null)
            ?.let { s -> prefs.getString(prefixedKey("pendingToken"), null)?.let { s to it } }

    /** Token whose POST is in-flight and not yet confirmed. */
    val registering: String?
        get() = prefs.getString(prefixedKey("registering"), null)

    /**
     * Registers [token] for [session].
     * Returns true if it landed and is still the current token, false otherwise.
     */
    suspend fun register(
        session: String,
        token: String,
        isCurrent: () -> Boolean,
        post: suspend (String) -> Unit,
        delete: suspend (String) -> Unit,
    ): Boolean {
        // Checked before anything is persisted, so a token already superseded never reaches prefs
        // or the backend.
        if (!isCurrent()) return false
        // Persist the token before the POST. If onNewToken rotates or the app dies mid-POST, this
        // half-uploaded id would otherwise leak. unregister reads this slot and DELETEs it.
        prefs.edit().putString(prefixedKey("registering"), token).commit()
        try {
            post(token)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A failed POST clears the in-flight slot and leaves the stored token and session as
            // they were.
            prefs.edit().remove(prefixedKey("registering")).commit()
            return false
        }
        // Re-checked after the POST because the token or session may have changed while it was in
        // flight.
        if (!isCurrent()) {
            // Rotation race: DELETE the freshly uploaded token, otherwise we leak it.
            try {
                delete(token)
            } catch (_: Throwable) {
                // Failed DELETEs are recorded and retried later.
                markPending(session, token)
            }
            prefs.edit().remove(prefixedKey("registering")).commit()
            return false
        }
        // Token, session and the in-flight removal go in one commit, so prefs never show both a
        // confirmed and a registering token.
        prefs.edit()
            .putString(prefixedKey("token"), token)
            .putString(prefixedKey("session"), session)
            .remove(prefixedKey("registering"))
            .commit()
        return true
    }

    suspend fun unregister(session: String, delete: suspend (String, String) -> Unit) {
        // A confirmed token wins over an in-flight one; with neither, this returns without
        // retrying an older pending delete.
        val toDrop = registered ?: registering ?: return
        // Recorded before the slots are cleared so a crash in between still leaves the token to
        // DELETE. There is one pending slot, so this overwrites any earlier pair.
        markPending(session, toDrop)
        prefs.edit()
            .remove(prefixedKey("token"))
            .remove(prefixedKey("session"))
            .remove(prefixedKey("registering"))
            .commit()
        retryPending(delete)
    }

    suspend fun retryPending(delete: suspend (String, String) -> Unit) {
        val (pendingSession, pendingToken) = pendingDelete ?: return
        try {
            delete(pendingSession, pendingToken)
            clearPending()
        } catch (e: ApiError) {
            when (e.status) {
                // 401 and 404 drop the pending pair; any other status or error keeps it for the
                // next retry.
                401, 404 -> clearPending()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    private fun markPending(session: String, token: String): Boolean {
        return prefs.edit()
            .putString(prefixedKey("pendingSession"), session)
            .putString(prefixedKey("pendingToken"), token)
            .commit()
    }

    private fun clearPending(): Boolean {
        return prefs.edit()
            .remove(prefixedKey("pendingSession"))
            .remove(prefixedKey("pendingToken"))
            .commit()
    }
}
