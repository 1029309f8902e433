package com.velsarel.wallet

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity

/**
 * The app's one activity. A FragmentActivity, so screens can use it for the system's
 * "confirm it's you" prompts. A push tap (PushService puts the push's data in the extras) or a
 * link (the intent's data) becomes a [DeepLink] for the root to follow.
 */
class MainActivity : FragmentActivity() {
    private var link by mutableStateOf<DeepLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already followed its intent.
        if (savedInstanceState == null) link = linkOf(intent)
        setContent { WalletApp(link) { link = null } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        linkOf(intent)?.let { link = it }
    }

    private fun linkOf(i: Intent): DeepLink? =
        i.data?.let { DeepLink.parse(it.toString()) }
            ?: i.extras?.let { b -> Push.route(b.keySet().mapNotNull { k -> b.getString(k)?.let { k to it } }.toMap()) }
}
