package quarivia.storage.keymanagement

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey

class JvmKeyFactory : KeyFactory<PublicKey, PrivateKey> {
    override suspend fun createRsaOaepKeyPair(): KeyPair<PublicKey, PrivateKey> =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().let { KeyPair(it.public, it.private) }
}
