/*
 * Tests LeafDeviceKey with a keystore installed through AndroidKeyStoreStandIn and with none. With
 * a keystore, signing before a key exists yields null, the exported public key is one-line Base64
 * SubjectPublicKeyInfo that stays the same across calls, and it is a 256-bit EC key that verifies
 * SHA256withECDSA signatures made by signForLeaf; without one, every call yields null or false.
 */
package tech.branolix.relyvpn_kit

import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec

@RunWith(RobolectricTestRunner::class)
class LeafDeviceKeyTest {
    @After
    fun tearDown() = AndroidKeyStoreStandIn.uninstall()

    @Test
    fun spkiIsAStableP256KeyThatVerifiesLeafSignatures() {
        AndroidKeyStoreStandIn.install()
        // No key yet: signing does not create one.
        assertNull(LeafDeviceKey.signForLeaf("early".toByteArray()))

        val spki = LeafDeviceKey.ensureHardwareKeySpkiBase64()!!
        // No line breaks, matching the NO_WRAP decoding below.
        assertFalse(spki.contains('\n'))
        assertEquals(spki, LeafDeviceKey.ensureHardwareKeySpkiBase64())
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(spki, Base64.NO_WRAP))) as ECPublicKey
        // A group order of 256 bits means a 256-bit curve.
        assertEquals(256, key.params.order.bitLength())
        assertTrue(LeafDeviceKey.isHardwareBacked())

        val payload = "leaf-csr".toByteArray()
        val signature = LeafDeviceKey.signForLeaf(payload)
        // Verifying with the exported key shows it pairs with the private key that signs.
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(payload); verify(signature) })
    }

    @Test
    fun withoutAKeystoreThereIsNoKey() {
        assertNull(LeafDeviceKey.ensureHardwareKeySpkiBase64())
        assertFalse(LeafDeviceKey.isHardwareBacked())
        assertNull(LeafDeviceKey.signForLeaf(byteArrayOf(1)))
    }
}
