// Stand-in for the device's Android Keystore: Robolectric has no "AndroidKeyStore" provider. A JCA
// provider under that name with an in-memory KeyStore and an EC KeyPairGenerator that takes a
// KeyGenParameterSpec and keeps the pair under its alias, with a certificate that carries the
// public key. Nothing here is hardware backed.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val entries = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()

        /** Installs an empty keystore, as a new device has it. */
        fun install() {
            uninstall()
            entries.clear()
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        fun uninstall() = Security.removeProvider(NAME)
    }

    /**
     * Not an X509Certificate, and getEncoded gives the bare public key encoding, unlike the X.509
     * certificate Android Keystore returns; verify always throws.
     */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("stand-in certificate is not signed")
        override fun verify(key: PublicKey, sigProvider: String) = verify(key)
        override fun toString(): String = "PublicKeyCertificate(${key.algorithm})"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificateChain
        /**
         * Android Keystore reports a creation date, but this stub always gives null.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys)
        override fun engineSize(): Int = entries.size
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * Android Keystore accepts imported keys and certificates, but this stub refuses every
         * import.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()

        private fun unsupported(): Nothing = throw UnsupportedOperationException("keys are only made by the KeyPairGenerator")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "not initialized" }
            // Only the alias and algorithmParameterSpec are read. Purposes and key size in the
            // spec are ignored, and the private key is an ordinary exportable software key, unlike
            // a Keystore key.
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(PublicKeyCertificate(pair.public)))
            return pair
        }
    }
}
