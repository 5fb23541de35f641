package quarivia.storage.keymanagement

import java.security.Key
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import java.security.KeyFactory as JcaKeyFactory

import quarivia.core.space.keystore.SpaceKey

// Space keys: RSA-OAEP (SHA-256). Private keys: salt + iv + AES-GCM of the PKCS#8 key under a PBKDF2 key of the password.
class JvmKeyWrapping : KeyWrapping<PublicKey, PrivateKey> {
    private val random = SecureRandom()
    private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

    override suspend fun wrapSpaceKey(publicKey: PublicKey, spaceKey: SpaceKey): String =
        rsa(Cipher.ENCRYPT_MODE, publicKey).doFinal(spaceKey.toJson().encodeToByteArray()).encode()

    override suspend fun unwrapSpaceKey(privateKey: PrivateKey, spaceKeyWrapped: String): SpaceKey =
        SpaceKey.fromJson(rsa(Cipher.DECRYPT_MODE, privateKey).doFinal(spaceKeyWrapped.decode()).decodeToString())

    override suspend fun wrapPrivateKeyWithPassword(privateKey: PrivateKey, password: String): String {
        val saltAndIv = ByteArray(saltLength + ivLength).also { random.nextBytes(it) }
        return (saltAndIv + aes(Cipher.ENCRYPT_MODE, password, saltAndIv).doFinal(privateKey.encoded)).encode()
    }

    override suspend fun unwrapPrivateKeyWithPassword(privateKeyEncryptedBase64: String, password: String): PrivateKey {
        val bytes = privateKeyEncryptedBase64.decode()
        val headerLength = saltLength + ivLength
        val pkcs8 = aes(Cipher.DECRYPT_MODE, password, bytes).doFinal(bytes, headerLength, bytes.size - headerLength)
        return JcaKeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    }

    override suspend fun wrapPublicKey(publicKey: PublicKey): String = publicKey.encoded.encode()

    override suspend fun unwrapPublicKey(publicKeyWrapped: String): PublicKey =
        JcaKeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyWrapped.decode()))

    private fun rsa(mode: Int, key: Key) = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(mode, key, oaep) }

    // header: the salt, then the iv
    private fun aes(mode: Int, password: String, header: ByteArray) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        val key = SecretKeySpec(pbkdf2(password, header.copyOfRange(0, saltLength)), "AES")
        init(mode, key, GCMParameterSpec(128, header, saltLength, ivLength))
    }

    private fun ByteArray.encode() = Base64.getEncoder().encodeToString(this)

    private fun String.decode() = Base64.getDecoder().decode(this)
}
