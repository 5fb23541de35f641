/*
 * Converts login credentials (email, password hash and a generic key pair) to a JSON string and
 * back. toJson turns both keys into strings through the given KeyWrapping and encodes them as
 * SerializableLoginCredentials. fromJson decodes that form and unwraps the keys with a
 * KeyWrapping, so both directions need the same key types and wrapping.
 */
package quarivia.idp.session

import kotlinx.serialization.json.Json
import quarivia.storage.keymanagement.KeyWrapping

data class LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>(
    val email: String,
    val passwordHash: String,
    val privateKey: PRIVATE_KEY,
    val publicKey: PUBLIC_KEY,
) {
    /**
     * Overrides the data-class default, which would print every property, so string output shows
     * only the email.
     */
    override fun toString(): String {
        return email
    }

    companion object {
        // Returns null when the JSON or one of the keys can't be decoded.
        @Suppress("NAME_SHADOWING")
        suspend fun <PUBLIC_KEY, PRIVATE_KEY> fromJson(
            json: String,
            keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>,
        ): LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>? {
            // Only IllegalArgumentException is caught; kotlinx SerializationException is a
            // subclass, so malformed JSON yields null, while other exceptions from unwrapping
            // propagate.
            return try {
                val serializableCredentials = SerializableLoginCredentials.serializer().let {
                    Json.decodeFromString(it, json)
                }

                val email = serializableCredentials.email
                val passwordHash = serializableCredentials.passwordHash
                val privateKey = serializableCredentials.privateKey.let {
                    keyWrapping.unwrapPrivateKeyUnprotected(it)
                }
                val publicKey = serializableCredentials.publicKey.let {
                    keyWrapping.unwrapPublicKey(it)
                }

                LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>(
                    email,
                    passwordHash,
                    privateKey,
                    publicKey,
                )
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * The private key goes through the unprotected wrap variant, matching the unprotected unwrap
     * in fromJson.
     */
    suspend fun toJson(keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>): String {
        val wrappedPrivateKey = keyWrapping.wrapPrivateKeyUnprotected(privateKey)
        val wrappedPublicKey = keyWrapping.wrapPublicKey(publicKey)

        val serializableCredentials = SerializableLoginCredentials(
            email,
            passwordHash,
            wrappedPrivateKey,
            wrappedPublicKey,
        )

        return SerializableLoginCredentials.serializer().let {
            Json.encodeToString(it, serializableCredentials)
        }
    }
}
