package com.velsarel.wallet

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.velsarel.wallet.stubs.AndroidKeyStoreStub
import com.velsarel.wallet.stubs.WalletApiStub
import org.junit.rules.ExternalResource

/**
 * The host's part, as Android and the servers would give it: the device keystore (stand-in), FirebaseApp
 * initialised as its provider would, and the wallet API stand-in on the port BuildConfig.VELSAREL_API names.
 * Put it outside the compose rule so that all is up before MainActivity starts.
 */
class Host : ExternalResource() {
    lateinit var api: WalletApiStub

    override fun before() {
        AndroidKeyStoreStub.register()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        if (FirebaseApp.getApps(ctx).isEmpty()) FirebaseApp.initializeApp(ctx)
        api = WalletApiStub(java.net.URI(BuildConfig.VELSAREL_API).port).start()
    }

    override fun after() = api.stop()
}
