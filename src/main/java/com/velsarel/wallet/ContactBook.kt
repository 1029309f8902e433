package com.velsarel.wallet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contact discovery: finds which of the user's phone contacts are VelsaRel members.
 *
 * Display names and numbers are read on-device; numbers are normalised with
 * [Pesa.localNumber] and anything that isn't a TZ mobile is dropped. Each number
 * is SHA-256'd with a fixed domain-separation prefix. Only 4-char hash prefixes
 * are sent to the server; it returns candidate hashes and the match happens here
 * on-device.
 *
 * Results are held only in memory (Compose state).
 */
object ContactBook {
    enum class Access { NOT_ASKED, ALLOWED, DENIED }

    /**
     * Four hex chars give 16^4 = 65,536 buckets, so each prefix matches many numbers.
     */
    const val PREFIX_LENGTH = 4 // hash chars sent per lookup
    /**
     * For example, 2,500 distinct prefixes go out as three requests of 1,000, 1,000 and 500.
     */
    const val MAX_PREFIXES = 1000 // prefixes per lookup request

    /** Contacts permission state. */
    var access by mutableStateOf(Access.NOT_ASKED)
        private set
    private var loading = false

    /** VelsaRel members among the user's contacts. */
    var onVelsaRel by mutableStateOf<List<Store.Person>>(emptyList())
        private set

    fun reset() {
        onVelsaRel = emptyList(); access = Access.NOT_ASKED
    }

    /** Whether READ_CONTACTS is currently granted. */
    private fun granted(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * If contacts access is granted, read the address book and refresh
     * [onVelsaRel] with the contacts found on VelsaRel via the prefix lookup.
     */
    suspend fun load(ctx: Context, api: Api) {
        if (!granted(ctx)) {
            // A revoked permission drops ALLOWED back to NOT_ASKED, while DENIED is kept.
            if (access == Access.ALLOWED) access = Access.NOT_ASKED
            return
        } else {
            access = Access.ALLOWED
        }
        // A call made while a load is in flight returns without refreshing; the running load sets
        // the result.
        if (loading) return
        loading = true
        try {
            val local = withContext(Dispatchers.IO) { fetch(ctx) }
            onVelsaRel = markMembers(api, local)
        } finally {
            loading = false
        }
    }

    /** The user declined the contacts permission. */
    fun denied() {
        access = Access.DENIED
    }

    /** Read the device address book → distinct TZ-mobile people (runs off the main thread). */
    internal fun fetch(ctx: Context): List<Store.Person> {
        val out = mutableListOf<Store.Person>()
        val seen = HashSet<String>()
        ctx.contentResolver
            .query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val name = c.getString(0)?.trim().orEmpty()
                    val phone = Pesa.localNumber(c.getString(1).orEmpty())
                    if (name.isEmpty() || !isTzMobile(phone)) continue
                    // Dedupes on the normalised number, so the first name in sorted order wins for
                    // a shared number.
                    if (!seen.add(phone)) continue
                    out += Store.Person(name, phone, Pesa.guessRail(phone))
                }
            }
        return out
    }

    /** TZ mobile in canonical local form. */
    fun isTzMobile(local: String): Boolean =
        local.length == 10 && (local.startsWith("06") || local.startsWith("07"))

    /** Distinct 4-char prefixes, sorted and batched ≤ [MAX_PREFIXES]. Pure. */
    fun prefixBatches(hashes: Collection<String>): List<List<String>> =
        hashes
            .map { it.take(PREFIX_LENGTH) }
            .toSortedSet()
            .toList()
            .chunked(MAX_PREFIXES)

    /**
     * Mark contacts whose hash the server returns as a candidate. Hashing,
     * bucketing by 4-char prefix, and the candidate join all stay on-device;
     * the server only sees the prefixes. Fails closed: any failed or
     * candidate-less batch → empty list.
     */
    private suspend fun markMembers(api: Api, local: List<Store.Person>): List<Store.Person> {
        val candidates = HashSet<String>()
        for (batch in prefixBatches(local.map { hash(it.phone) })) {
            val arr =
                runCatching {
                    val body = JSONObject().put("prefixes", JSONArray(batch))
                    val resp = api.call("POST", "api/v1/contacts/lookup", body = body) as JSONObject
                    resp.optJSONArray("candidates")
                }.getOrNull() ?: return emptyList()
            for (i in 0 until arr.length()) candidates += arr.getString(i)
        }
        return local
            .filter { hash(it.phone) in candidates }
            .map { it.copy(rail = Pesa.Rail.VELSAREL) }
    }

    /** SHA-256 over domain-separated canonical E.164, as lowercase hex. */
    fun hash(local: String): String {
        // Falls back to swapping the leading 0 for 255, so "0712345678" hashes as "255712345678";
        // the member side must hash the same string for matches to line up.
        val e164 = Pesa.walletPhone(local) ?: "255${local.drop(1)}"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("velsarel-contacts-v1:$e164".toByteArray())
        // 32 digest bytes become 64 hex chars; "%02x" keeps leading zeros so prefixes stay
        // aligned.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * "Does this number have a wallet?" — live lookup for a single number.
     * One 4-char hash prefix goes up; the verdict is computed on-device against
     * the returned candidates.
     *
     * Tri-state: null when the number has no wallet form or the lookup fails.
     */
    suspend fun isMember(api: Api, local: String): Boolean? {
        if (Pesa.walletPhone(local) == null) return null
        val h = hash(local)
        return runCatching {
            val body = JSONObject().put("prefixes", JSONArray(listOf(h.take(PREFIX_LENGTH))))
            val resp = api.call("POST", "api/v1/contacts/lookup", body = body) as JSONObject
            // Unlike the bulk path, a missing "candidates" array here reads as "not a member"
            // (false), not null.
            val arr = resp.optJSONArray("candidates") ?: JSONArray()
            (0 until arr.length()).any { arr.getString(it) == h }
        }.getOrNull()
    }
}
