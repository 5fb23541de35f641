/*
 * Carries a login reply's ID token and two base64 key strings for kotlinx.serialization.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless all three properties are present and non-null, since none has a default.
 */
@Serializable
data class UserLoginResponse(val idToken: String, val publicKeyBase64: String, val privateKeyEncryptedBase64: String)
