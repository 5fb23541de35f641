/*
 * Stores login credentials in application properties as AES-encrypted JSON, with keys serialized
 * through KeyWrapping. Reads and stores both derive the AES key from a Base64 seed that getSeed
 * creates on first use, so earlier ciphertext decrypts only while that seed is unchanged.
 */
package quarivia.idp.session

import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom

import org.bouncycastle.util.encoders.Base64

import quarivia.context.config.ApplicationProperties
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.storage.keymanagement.KeyWrapping

class JvmCredentialStore(
    private val aesEncryptor: AesEncryptor,
    private val keyWrapping: KeyWrapping<PublicKey, PrivateKey>,
    private val applicationProperties: ApplicationProperties
) : CredentialsStore<PublicKey, PrivateKey> {
    override fun clearLoginCredentials() {
        // Only the login entry is removed and the seed survives, so later stores reuse the same
        // key.
        applicationProperties.removeLocalProperty("login")
    }

    override suspend fun getLoginCredentialsOrNull(): LoginCredentials<PublicKey, PrivateKey>? {
        // Returns null when no login is stored, and the seed is not read in that case.
        return applicationProperties.login?.let {
            val seedKey = Base64.decode(getSeed())
            // The login text uses quarivia's Base64 codec while the seed uses BouncyCastle's, so
            // each value must be decoded with the codec that encoded it.
            val loginCredentialJson =
                aesEncryptor.decrypt(quarivia.core.util.Base64.decodeFromBase64(it), seedKey)
                    .decodeToString()
            LoginCredentials.fromJson(loginCredentialJson, keyWrapping)
        }
    }

    override suspend fun storeLoginCredentials(loginCredentials: LoginCredentials<PublicKey, PrivateKey>) {
        val loginCredentialJson = loginCredentials.toJson(keyWrapping)
        val seedKey = Base64.decode(getSeed())
        val encrypted = aesEncryptor.encrypt(
            loginCredentialJson.encodeToByteArray(),
            seedKey
        )
        applicationProperties.login = quarivia.core.util.Base64.encodeToBase64(encrypted)
    }

    // Returns the stored encryption seed, generating and persisting a new one if none exists.
    private fun getSeed(): String {
        return applicationProperties.seed ?: run {
            val seed = Base64.toBase64String(ByteArray(32).also { SecureRandom().nextBytes(it) })
            applicationProperties.setLocalProperty("seed", seed)
            seed
        }
    }
}
