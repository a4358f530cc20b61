/*
 * Creates or reuses one P-256 signing key pair in the Android Keystore under a fixed alias and
 * exposes only its public key and signatures made with it. ensureHardwareKeySpkiBase64 and
 * isHardwareBacked both go through ensureHardwareKeyUsable. That method gets the public key,
 * generating the pair when no certificate exists, and then signs a fixed probe payload to show the
 * private key works. signForLeaf skips the probe and loads the private key directly. Every failure
 * is caught at the public methods, logged through NativeLog with the flattened cause chain, and
 * turned into null or false.
 */
package tech.branolix.relyvpn_kit

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * 设备密钥对（P-256）。私钥只放在 Android Keystore 里，对外只暴露公钥（SPKI）和用它做的签名。
 */
object LeafDeviceKey {
    /**
     * The alias is the only link between calls and app restarts; a different alias makes the next
     * probe generate a new pair with a different public key.
     */
    private const val KEY_ALIAS = "rely_vpn_leaf_device_key_p256_v1"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"

    // 把异常链（最多 6 层）拼成一行，便于排查 keystore 错误。
    private fun describeKeyError(error: Throwable): String =
        buildString {
            var cause: Throwable? = error
            var depth = 0
            // At most six causes are written, so a long or cyclic chain still ends; one wrapped
            // cause reads as "OuterType: msg <- InnerType: msg".
            while (cause != null && depth < 6) {
                if (depth > 0) append(" <- ")
                append(cause.javaClass.name)
                append(": ")
                append(cause.message ?: "(no message)")
                // The numeric code and the transient and system flags exist only on
                // android.security.KeyStoreException from API 33, so both the version gate and the
                // type check must hold.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    cause is android.security.KeyStoreException
                ) {
                    append(" [numericErrorCode=")
                    append(cause.numericErrorCode)
                    append(", transient=")
                    append(cause.isTransientFailure)
                    append(", systemError=")
                    append(cause.isSystemError)
                    append("]")
                }
                cause = cause.cause
                depth++
            }
        }

    // 已有证书则直接返回其公钥，否则在 keystore 里生成新的密钥对。
    private fun ensureHardwareKeyPair(): PublicKey {
        // AndroidKeyStore must be loaded with a null parameter before aliases or entries can be
        // queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val exists = keyStore.containsAlias(KEY_ALIAS)
        NativeLog.i("LeafDeviceKey", "硬件 keystore alias 检查: alias=$KEY_ALIAS, exists=$exists, provider=${keyStore.provider.name}")

        // Reuse is decided by the certificate rather than the alias flag above; getCertificate
        // returns null when the alias has no entry.
        val existing = keyStore.getCertificate(KEY_ALIAS)
        if (existing != null) {
            val pub = existing.publicKey
            val pubHash = pubkeyHashHex(pub)
            NativeLog.i("LeafDeviceKey", "硬件 keystore 命中已有证书: pubkey_hash=$pubHash, alg=${pub.algorithm}, format=${pub.format}, encoded_len=${pub.encoded?.size ?: -1}")
            return pub
        }

        // EC + secp256r1 + SHA-256，签名用 SHA256withECDSA。
        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE)
        NativeLog.i("LeafDeviceKey", "硬件 keystore 准备生成密钥: kpg_provider=${keyPairGenerator.provider.name}, curve=secp256r1, purposes=SIGN|VERIFY")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        keyPairGenerator.initialize(spec)
        // Generation stores the pair under the alias, so the next call takes the certificate
        // branch instead.
        val keyPair = keyPairGenerator.generateKeyPair()
        val pub = keyPair.public
        val pubHash = pubkeyHashHex(pub)
        NativeLog.i("LeafDeviceKey", "硬件 keystore 生成密钥完成: pubkey_hash=$pubHash, alg=${pub.algorithm}, format=${pub.format}, encoded_len=${pub.encoded?.size ?: -1}")
        return pub
    }

    // 用固定 payload 走一次完整签名链路，确认密钥不仅存在而且能签名。
    private fun ensureHardwareKeyUsable(): PublicKey {
        val publicKey = ensureHardwareKeyPair()
        val privateKey = loadHardwarePrivateKey()
        val signature = newHardwareSignature()
        val pubHash = pubkeyHashHex(publicKey)

        NativeLog.i("LeafDeviceKey", "硬件签名自检开始: payload_len=${HARDWARE_PROBE_PAYLOAD.size}, pubkey_hash=$pubHash")
        signature.initSign(privateKey)
        signature.update(HARDWARE_PROBE_PAYLOAD)
        // The probe signature is discarded; only its presence and non-empty length are checked.
        val signed = signature.sign()
        if (signed == null || signed.isEmpty()) {
            throw IllegalStateException("硬件设备密钥签名自检返回空")
        }
        NativeLog.i("LeafDeviceKey", "硬件签名自检成功: sig_len=${signed.size}, pubkey_hash=$pubHash, signature_provider=${signature.provider.name}")
        return publicKey
    }

    private fun loadHardwarePrivateKey(): PrivateKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        // A missing alias, or an entry that is not a private key entry, both cast to null and
        // raise the exception below.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: throw IllegalStateException("LeafDeviceKey alias not found")
        return entry.privateKey
    }

    /**
     * No provider is named, so the JCA picks one when initSign receives the keystore key.
     */
    private fun newHardwareSignature(): Signature =
        Signature.getInstance(SIGNATURE_ALGORITHM)

    // pubkey_hash = sha256(SPKI DER) 的十六进制小写。
    private fun pubkeyHashHex(pub: PublicKey): String {
        val spki = pub.encoded ?: return "missing-encoded"
        val digest = MessageDigest.getInstance("SHA-256").digest(spki)
        // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as "ff";
        // the 32-byte digest gives 64 hex characters.
        return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    }

    // 列出声明支持 SHA256withECDSA 签名的 provider（序号:名称），用于诊断。
    private fun signatureProviderCandidates(): String =
        try {
            // Indexes are positions in the installed provider list, which is preference order;
            // qualifying providers are joined as index:name pairs separated by commas, and "none"
            // is returned when none qualify.
            Security.getProviders()
                .mapIndexedNotNull { index, provider ->
                    val supported = provider.services.any { service ->
                        service.type.equals("Signature", ignoreCase = true) &&
                            service.algorithm.equals(SIGNATURE_ALGORITHM, ignoreCase = true)
                    }
                    if (supported) {
                        "${index}:${provider.name}"
                    } else {
                        null
                    }
                }
                .ifEmpty { listOf("none") }
                .joinToString(",")
        } catch (error: Exception) {
            "error:${error.javaClass.simpleName}:${error.message ?: "(no message)"}"
        }

    /**
     * 返回硬件 key 公钥的 X.509 SubjectPublicKeyInfo(SPKI) DER 的 base64（NO_WRAP）；
     * 密钥不可用时返回 null。
     */
    fun ensureHardwareKeySpkiBase64(): String? =
        try {
            NativeLog.i("LeafDeviceKey", "硬件 keystore 探测开始: sdk=${Build.VERSION.SDK_INT}, alias=$KEY_ALIAS, signatureProviders=${signatureProviderCandidates()}")
            val pub = ensureHardwareKeyUsable()
            val pubHash = pubkeyHashHex(pub)
            NativeLog.i("LeafDeviceKey", "硬件 keystore 探测成功: pubkey_hash=$pubHash, alg=${pub.algorithm}, format=${pub.format}, encoded_len=${pub.encoded?.size ?: -1}")
            android.util.Base64.encodeToString(pub.encoded, android.util.Base64.NO_WRAP)
        } catch (e: Exception) {
            NativeLog.w("LeafDeviceKey", "硬件 keystore 不可用: ${describeKeyError(e)}", e)
            null
        }

    /**
     * 当前设备是否存在可用的硬件 key（或可生成）。
     */
    fun isHardwareBacked(): Boolean =
        try {
            // This can generate and store the key pair as a side effect when none exists yet; the
            // returned key is ignored.
            ensureHardwareKeyUsable()
            true
        } catch (e: Exception) {
            NativeLog.w("LeafDeviceKey", "硬件 keystore 探测失败, 设备按软件密钥处理: ${describeKeyError(e)}", e)
            false
        }

    /**
     * 用硬件 key 私钥签 payload（SHA256withECDSA）。返回签名；失败返回 null。
     */
    fun signForLeaf(payload: ByteArray): ByteArray? =
        try {
            // No generation or probe happens here: if no pair was created earlier, loading throws,
            // the error is logged and null is returned.
            val privateKey = loadHardwarePrivateKey()
            val signer = newHardwareSignature()
            signer.initSign(privateKey)
            signer.update(payload)
            signer.sign()
        } catch (e: Exception) {
            NativeLog.w("LeafDeviceKey", "signForLeaf 失败: ${describeKeyError(e)}", e)
            null
        }

    /**
     * It is initialized with the object before any method can run, and it is only ever signed as a
     * self-test.
     */
    private val HARDWARE_PROBE_PAYLOAD = "rely-leaf-device-key-probe".toByteArray(Charsets.UTF_8)
}
