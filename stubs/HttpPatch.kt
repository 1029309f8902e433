// The host's part, as Android gives it: Android's HttpURLConnection sends PATCH (the app's store, product and
// listing updates use it), the JDK's refuses it ("Invalid HTTP method"). allow() lets the JDK's send it too, by
// putting PATCH in the slot of TRACE (which nothing here sends) in its list of methods.
package com.velsarel.wallet.stubs

import java.net.HttpURLConnection

object HttpPatch {
    fun allow() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
        val trace = methods.indexOf("TRACE")
        if ("PATCH" !in methods && trace >= 0) methods[trace] = "PATCH"
    }
}
