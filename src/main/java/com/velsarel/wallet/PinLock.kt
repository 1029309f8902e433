package com.velsarel.wallet

import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * App PIN. Stored as a salted PBKDF2 hash; hashing runs on the default
 * dispatcher and all state changes are written with commit().
 *
 * [prefs] is injected so tests can construct in-memory.
 *
 * Delays after the free attempts are measured with elapsed time plus a boot
 * counter:
 *   - lockSecs = total seconds the lockout should run
 *   - lockElapsed = [elapsedMs] at lockout start
 *   - lockBoot = [boot] at lockout start
 *
 * After [PinRules.MAX_FAILURES] failures all PIN state is wiped and a
 * sign-out is forced.
 */
class PinLock(
    private val prefs: SharedPreferences,
    private val boot: () -> Int,
    private val elapsedMs: () -> Long,
    private val iterations: Int = PinRules.ITERATIONS,
) {
    companion object {
        // Single-writer serialisation shared by every instance. A coroutine
        // Mutex suspends instead of blocking the dispatcher thread.
        private val gate = Mutex()
    }

    /** Called when a check ends in [PinCheck.TooMany]. */
    @Volatile
    var onTooMany: () -> Unit = {}

    val isSet: Boolean get() = prefs.contains("hash")
    val failures: Int get() = prefs.getInt("failures", 0)

    /** True once a sign-out has been forced or failures reached the ceiling. */
    val mustSignOut: Boolean get() = prefs.getBoolean("forceSignOut", false) || PinRules.tooMany(failures)

    /**
     * Client calls this after it has actually signed the user out. Clears
     * both the forceSignOut flag AND the stale `failures` counter -- else
     * the consumed count would lock the user out again the moment they sign
     * back in.
     */
    fun signedOut() {
        prefs.edit().remove("forceSignOut").remove("failures").commit()
    }

    private fun clearAttempts(e: SharedPreferences.Editor): SharedPreferences.Editor =
        e.remove("failures").remove("lockSecs").remove("lockElapsed").remove("lockBoot")

    /**
     * Returns false for a weak PIN without writing anything, otherwise the result of commit().
     * Deriving happens before taking the gate, so the lock is held only for the write.
     */
    suspend fun set(pin: String): Boolean {
        return withContext(Dispatchers.Default) {
            if (PinRules.weakness(pin) != null) return@withContext false
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val hash = PinRules.derive(pin, salt, iterations)
            gate.withLock {
                // Iterations are stored beside the hash so later checks derive with the count used
                // here.
                val e = prefs.edit()
                    .putString("salt", b64(salt))
                    .putString("hash", b64(hash))
                    .putInt("iterations", iterations)
                // A new PIN starts with no failures and no lockout.
                clearAttempts(e)
                e.commit()
            }
        }
    }

    fun remove() {
        // Wipes every key, including forceSignOut and the failure counter, not only the PIN.
        prefs.edit().clear().commit()
    }

    /** Active lockout remaining in seconds, or null if not locked. */
    val lockoutRemaining: Long?
        get() {
            val secs = prefs.getLong("lockSecs", 0L)
            val bootAt = prefs.getInt("lockBoot", 0)
            val now = elapsedMs()
            val nowBoot = boot()
            val remaining = PinRules.remaining(
                secs, prefs.getLong("lockElapsed", 0L), bootAt, now, nowBoot,
            ) ?: return null
            // After a reboot the lockout restarts from now.
            if (bootAt != nowBoot) {
                // Saving the new start makes later reads count down from here instead of returning
                // the full lockSecs each time.
                prefs.edit().putLong("lockElapsed", now).putInt("lockBoot", nowBoot).commit()
            }
            return remaining
        }

    suspend fun check(pin: String): PinCheck {
        val result = withContext(Dispatchers.Default) {
            gate.withLock { checkLocked(pin) }
        }
        // Runs after the gate is released, on the caller's context.
        if (result == PinCheck.TooMany) onTooMany()
        return result
    }

    private fun checkLocked(pin: String): PinCheck {
        // Checked first so nothing is derived once the ceiling is reached.
        if (mustSignOut) return PinCheck.TooMany
        lockoutRemaining?.let { return PinCheck.Locked(it.toInt()) }

        // With no PIN stored, every check is Wrong(0) and no failure is counted.
        val saltS = prefs.getString("salt", null) ?: return PinCheck.Wrong(0)
        val targetS = prefs.getString("hash", null) ?: return PinCheck.Wrong(0)
        val target = unb64(targetS)

        // The failure is recorded before verifying, so killing the process
        // mid-check still counts the attempt.
        val f = failures + 1

        // clear() also drops salt and hash, leaving only forceSignOut and the count. The attempt
        // that reaches MAX_FAILURES is never derived: with 9 failures stored, the next check is
        // TooMany whatever the PIN.
        if (PinRules.tooMany(f)) {
            val e = prefs.edit().clear().putBoolean("forceSignOut", true).putInt("failures", f)
            e.commit()
            return PinCheck.TooMany
        }
        // The lockout for this failure is stored before verifying, and a correct PIN then clears
        // it.
        val secs = PinRules.lockoutSeconds(f)
        run {
            val e = prefs.edit().putInt("failures", f)
            if (secs != null) {
                e.putLong("lockSecs", secs).putLong("lockElapsed", elapsedMs()).putInt("lockBoot", boot())
            }
            e.commit()
        }
        // Falls back to the constructor count when none is stored. isEqual compares every byte
        // rather than stopping at the first mismatch.
        if (MessageDigest.isEqual(PinRules.derive(pin, unb64(saltS), prefs.getInt("iterations", iterations)), target)) {
            clearAttempts(prefs.edit()).commit()
            return PinCheck.Ok
        }
        // With f=1 this gives Wrong(4) and with f=4 it gives Wrong(1). From f=5 on a delay is set,
        // so the result is Locked.
        return if (secs != null) PinCheck.Locked(secs.toInt()) else PinCheck.Wrong(PinRules.FREE_ATTEMPTS - f)
    }

    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
