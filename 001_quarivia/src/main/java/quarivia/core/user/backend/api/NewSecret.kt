/*
 * Serializable payload pairing a secret's hash with an encrypted private key string.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class NewSecret(
    val secretHash: String,
    val privateKeyEncrypted: String
)
