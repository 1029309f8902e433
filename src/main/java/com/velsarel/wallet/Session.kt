/*
 * Stores the signed-in user's token, name and phone in an encrypted preferences file and reads
 * them back.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

// The auth token lives encrypted on-device (Keystore-backed), never in plain SharedPreferences.
class Session(context: Context) {
    /**
     * Keys are encrypted with AES-256-SIV, which is deterministic, so the same key name can be
     * found again. Values use AES-256-GCM under a master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "velsarel_session",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    fun getToken(): String? = prefs.getString("token", null)
    /**
     * Name and phone fall back to an empty string, while a missing token stays null.
     */
    fun getName(): String = prefs.getString("name", null) ?: ""
    fun getPhone(): String = prefs.getString("phone", null) ?: ""

    fun save(token: String, name: String, phone: String) {
        // All three values go in one edit, and apply() writes them asynchronously.
        prefs.edit().putString("token", token).putString("name", name).putString("phone", phone).apply()
    }
    /**
     * Removes every stored value, not only the token.
     */
    fun clear() { prefs.edit().clear().apply() }
}
