package quarivia.storage.keymanagement

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertNotEquals

import kotlinx.coroutines.runBlocking

import quarivia.core.space.keystore.SpaceKey

class JvmKeyWrappingTest {
    private val wrapping = JvmKeyWrapping()
    private val keyPair = runBlocking { JvmKeyFactory().createRsaOaepKeyPair() }

    @Test
    fun `space key round trips through RSA-OAEP with the user's key pair`() = runBlocking<Unit> {
        val spaceKey = SpaceKey(1700000000000, 3, ByteArray(32) { it.toByte() })
        val wrapped = wrapping.wrapSpaceKey(wrapping.unwrapPublicKey(wrapping.wrapPublicKey(keyPair.publicKey)), spaceKey)
        assertEquals(spaceKey, wrapping.unwrapSpaceKey(keyPair.privateKey, wrapped))
        assertFails { wrapping.unwrapSpaceKey(JvmKeyFactory().createRsaOaepKeyPair().privateKey, wrapped) }
    }

    @Test
    fun `private key round trips with and without password, a wrong password fails`() = runBlocking<Unit> {
        val withPassword = wrapping.wrapPrivateKeyWithPassword(keyPair.privateKey, "s3cret")
        assertNotEquals(withPassword, wrapping.wrapPrivateKeyWithPassword(keyPair.privateKey, "s3cret"))
        assertEquals(keyPair.privateKey, wrapping.unwrapPrivateKeyWithPassword(withPassword, "s3cret"))
        assertFails { wrapping.unwrapPrivateKeyWithPassword(withPassword, "wrong") }
        assertFails { wrapping.unwrapPrivateKeyUnprotected(withPassword) }
        assertEquals(keyPair.privateKey, wrapping.unwrapPrivateKeyUnprotected(wrapping.wrapPrivateKeyUnprotected(keyPair.privateKey)))
    }
}
