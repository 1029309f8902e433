/*
 * Keeps user settings, profile fields and an exchange rate in a private SharedPreferences file,
 * and mirrors each in Compose state so the UI recomposes. Each setter updates the state first,
 * then writes asynchronously with apply. The currency choice and rate are also pushed into Pesa,
 * both at construction and when changed. The profile photo lives as a JPEG file in app storage,
 * and a version counter signals changes to it.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Small persisted preferences, held as Compose state so the UI updates. */
class Prefs(private val context: Context) {
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("velsarel_prefs", Context.MODE_PRIVATE)

    var appearance by mutableStateOf(sharedPrefs.getString("appearance", "system") ?: "system"); private set
    var usd by mutableStateOf(sharedPrefs.getBoolean("usd", false)); private set
    var hideBalance by mutableStateOf(sharedPrefs.getBoolean("hideBalance", false)); private set
    var toy by mutableStateOf(sharedPrefs.getInt("toy", 0)); private set
    var displayName by mutableStateOf(sharedPrefs.getString("displayName", "").orEmpty()); private set
    var email by mutableStateOf(sharedPrefs.getString("email", "").orEmpty()); private set
    var profilePhone by mutableStateOf(sharedPrefs.getString("profilePhone", "").orEmpty()); private set
    /**
     * App lock defaults to on when nothing is stored.
     */
    var appLock by mutableStateOf(sharedPrefs.getBoolean("appLock", true)); private set
    var tourSeen by mutableStateOf(sharedPrefs.getBoolean("tourSeen", false)); private set

    fun chooseAppLock(v: Boolean) { appLock = v; sharedPrefs.edit().putBoolean("appLock", v).apply() }
    fun markTourSeen() { tourSeen = true; sharedPrefs.edit().putBoolean("tourSeen", true).apply() }

    /** Bumped whenever the profile photo file changes, so Compose re-reads it. */
    var photoVersion by mutableStateOf(0); private set

    /**
     * A stored rate that Pesa.saneRate rejects leaves Pesa.tzsPerUsd null; 0 is read when no rate
     * was saved.
     */
    init { Pesa.prefersUsd = usd; val r = sharedPrefs.getFloat("rate", 0f).toDouble(); Pesa.tzsPerUsd = if (Pesa.saneRate(r)) r else null }

    fun chooseAppearance(v: String) { appearance = v; sharedPrefs.edit().putString("appearance", v).apply() }
    fun chooseUsd(v: Boolean) { usd = v; Pesa.prefersUsd = v; sharedPrefs.edit().putBoolean("usd", v).apply() }
    fun setHide(v: Boolean) { hideBalance = v; sharedPrefs.edit().putBoolean("hideBalance", v).apply() }
    fun saveProfile(name: String, phone: String, mail: String, toyIndex: Int) {
        displayName = name; profilePhone = phone; email = mail; toy = toyIndex
        sharedPrefs.edit().putString("displayName", name).putString("profilePhone", phone)
            .putString("email", mail).putInt("toy", toyIndex).apply()
    }
    /**
     * Stored as a Float, so the value reread at the next start may differ slightly from r.
     */
    fun saveRate(r: Double) { Pesa.tzsPerUsd = r; sharedPrefs.edit().putFloat("rate", r.toFloat()).apply() }
    /**
     * Resets all four profile fields and deletes the photo file, which bumps photoVersion.
     */
    fun clearProfile() { saveProfile("", "", "", 0); setPhoto(null) }

    private val photoFile: File get() = File(context.filesDir, "profile.jpg")
    /**
     * Returns null when no file exists or it cannot be decoded.
     */
    fun photo(): ImageBitmap? = if (photoFile.exists())
        BitmapFactory.decodeFile(photoFile.path)?.asImageBitmap() else null
    fun setPhoto(jpeg: ByteArray?) {
        if (jpeg == null) photoFile.delete() else photoFile.writeBytes(jpeg)
        // Incremented on both save and delete, so any observer of photoVersion re-reads photo().
        photoVersion++
    }
}
