/*
 * Turns space keys and a user's key pairs into strings and back, generic over the public and
 * private key types. Space keys are wrapped with a public key and unwrapped with the matching
 * private key, while private keys are wrapped under a password.
 */
package quarivia.storage.keymanagement

import quarivia.core.space.keystore.SpaceKey

interface KeyWrapping<PUBLIC_KEY, PRIVATE_KEY> {
    suspend fun wrapSpaceKey(publicKey: PUBLIC_KEY, spaceKey: SpaceKey): String
    suspend fun unwrapSpaceKey(privateKey: PRIVATE_KEY, spaceKeyWrapped: String): SpaceKey
    suspend fun wrapPrivateKeyUnprotected(privateKey: PRIVATE_KEY): String {
        return wrapPrivateKeyWithPassword(privateKey, "")
    }
    suspend fun wrapPrivateKeyWithPassword(privateKey: PRIVATE_KEY, password: String): String
    suspend fun unwrapPrivateKeyUnprotected(privateKeyWrapped: String): PRIVATE_KEY {
        return unwrapPrivateKeyWithPassword(privateKeyWrapped, "")
    }
    suspend fun unwrapPrivateKeyWithPassword(privateKeyEncryptedBase64: String, password: String): PRIVATE_KEY

    suspend fun wrapPublicKey(publicKey: PUBLIC_KEY): String
    suspend fun unwrapPublicKey(publicKeyWrapped: String): PUBLIC_KEY

    /**
     * Salt and IV sizes are defaults that implementations may override; nothing in this interface
     * reads them.
     */
    val saltLength: Int get()  = 12
    val ivLength: Int get() = 12
}
