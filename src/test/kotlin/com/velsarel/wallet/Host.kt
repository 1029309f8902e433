package com.velsarel.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.velsarel.wallet.stubs.AndroidKeyStoreStub
import com.velsarel.wallet.stubs.HttpPatch
import com.velsarel.wallet.stubs.WalletApiStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The host's part, as Android and the servers would give it: the device keystore (stand-in), FirebaseApp
 * initialised as its provider would, and the wallet API stand-in on the port BuildConfig.VELSAREL_API names.
 * Put it outside the compose rule so that all is up before MainActivity starts.
 */
class Host(private val signedIn: Boolean = false, private val pin: String? = null) : ExternalResource() {
    lateinit var api: WalletApiStub

    /** The customer a signed-in test opens the wallet as. */
    val phone = "+255712345678"

    override fun before() {
        AndroidKeyStoreStub.register()
        HttpPatch.allow()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        if (FirebaseApp.getApps(ctx).isEmpty()) FirebaseApp.initializeApp(ctx)
        api = WalletApiStub(java.net.URI(BuildConfig.VELSAREL_API).port).start()
        // As a past sign-in leaves it: the session holds a token the server knows.
        if (signedIn) Session(ctx).save(api.tokenFor(phone, "Amani Juma"), "Amani Juma", phone)
        // Money moves are confirmed with this app PIN; the app lock stays off so the wallet opens at once.
        if (pin != null) { Prefs(ctx).chooseAppLock(false); runBlocking { AppPin(ctx).set(pin) } }
    }

    override fun after() = api.stop()
}
