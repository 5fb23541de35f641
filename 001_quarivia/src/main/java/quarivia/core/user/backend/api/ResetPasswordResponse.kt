/*
 * Serializable holder for an ID token, a public key and an encrypted private key.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    val idToken: String,
    val publicKey: String,
    val privateKeyEncrypted: String,
)
