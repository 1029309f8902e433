// A stand-in for the device keystore, for tests and the start command on this machine: Robolectric
// has no "AndroidKeyStore", so androidx.security-crypto's MasterKey / EncryptedSharedPreferences
// (Session, AppPin, PushRegistry) would fail. This JCA provider, named "AndroidKeyStore", keeps keys
// in memory: KeyStore.AndroidKeyStore plus KeyGenerator AES and HmacSHA256 that take an
// android.security.keystore.KeyGenParameterSpec and make ordinary JDK keys. No hardware backing and
// no user-authentication checks. The host side (tests, start command) calls register(); app code
// is unchanged. Adapted from recipe/scratch TestAndroidKeyStore.kt.
package com.velsarel.wallet.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", MemoryKeyStore::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacGenerator::class.java.name)
    }

    companion object {
        /** Keys by alias, shared by every KeyStore instance of this provider. */
        val keys = ConcurrentHashMap<String, Key>()

        /** Adds the provider once per JVM; later calls (and other Robolectric sandboxes) find it there. */
        @JvmStatic
        @Synchronized
        fun register() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStub())
        }
    }

    class MemoryKeyStore : KeyStoreSpi() {
        private val keys get() = AndroidKeyStoreStub.keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Reads the spec by reflection, so a provider added from one Robolectric sandbox still accepts
     *  the KeyGenParameterSpec class of another. */
    abstract class SpecGenerator(private val jdkAlgorithm: String) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 0
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { size = keysize }
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null || params.javaClass.name != "android.security.keystore.KeyGenParameterSpec") {
                throw InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec, got $params")
            }
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = params.javaClass.getMethod("getKeySize").invoke(params) as Int
        }
        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("init with a KeyGenParameterSpec first")
            val key = KeyGenerator.getInstance(jdkAlgorithm).apply { if (size > 0) init(size) }.generateKey()
            AndroidKeyStoreStub.keys[a] = key
            return key
        }
    }

    class AesGenerator : SpecGenerator("AES")
    class HmacGenerator : SpecGenerator("HmacSHA256")
}
