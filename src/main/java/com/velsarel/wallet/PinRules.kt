package com.velsarel.wallet

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.math.pow

/**
 * Pure, testable rules for the app PIN: strength check, the 10-tries-then-
 * sign-out threshold, the 5-free-then-delay zones, and elapsed-based lockout
 * remaining.
 */
object PinRules {
    const val LENGTH = 6
    const val MAX_FAILURES = 10
    const val FREE_ATTEMPTS = 5
    /** Delay grows 30s, 60s, 120s… capped at 1 h. */
    const val FIRST_LOCKOUT_S = 30L
    const val MAX_LOCKOUT_S = 3600L
    /**
     * Stored with each hash, so changing it leaves existing PINs checkable.
     */
    const val ITERATIONS = 120_000

    /** `null` if [pin] is strong enough, otherwise the reason it isn't. */
    fun weakness(pin: String): String? {
        // The message hard-codes 6, matching LENGTH. Only ASCII digits pass.
        if (pin.length != LENGTH || pin.any { it !in '0'..'9' }) return "Use exactly 6 digits."
        val d = pin.map { it - '0' }
        if (d.toSet().size == 1) return "Too easy to guess: all the same digit."
        val diffs = d.zipWithNext { a, b -> b - a }
        // Rejects runs like 123456 or 654321, but 890123 passes since 9 to 0 is a step of -9.
        if (diffs.all { it == 1 } || diffs.all { it == -1 }) return "Too easy to guess: digits in a row."
        return null
    }

    /** Cumulative failures reached the hard ceiling → force sign-out. */
    fun tooMany(failures: Int): Boolean = failures >= MAX_FAILURES

    /** Delay (seconds) for the Nth failure: free for FREE_ATTEMPTS, then 30s doubling, capped. */
    fun lockoutSeconds(failures: Int): Long? {
        // f=5 gives 30s, f=6 gives 60s and f=9 gives 480s. f=10 ends in sign-out first, so the
        // 3600s cap is not reached with these constants.
        val i = failures - FREE_ATTEMPTS
        if (i < 0) return null
        // Double pow avoids Long overflow for large counts, toLong saturates, and minOf caps it.
        val uncapped = FIRST_LOCKOUT_S * 2.0.pow(i.toDouble())
        return minOf(uncapped.toLong(), MAX_LOCKOUT_S)
    }

    /**
     * Remaining lockout seconds, or null if no active lockout. If the boot
     * changed or the elapsed clock went backwards, the full [lockSecs] remain.
     */
    fun remaining(
        lockSecs: Long,
        startedElapsedMs: Long,
        startedBoot: Int,
        nowElapsedMs: Long,
        nowBoot: Int,
    ): Long? = when {
        // Seconds round down, so a 30s lock after 12,500 ms leaves 18. The result is null once it
        // reaches zero.
        lockSecs <= 0 -> null
        startedBoot != nowBoot || nowElapsedMs < startedElapsedMs -> lockSecs
        else -> (lockSecs - (nowElapsedMs - startedElapsedMs) / 1000).takeIf { it > 0 }
    }

    /** PBKDF2-HMAC-SHA256 with a 256-bit output — call off the main thread. */
    fun derive(pin: String, salt: ByteArray, iterations: Int = ITERATIONS): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).encoded
}
