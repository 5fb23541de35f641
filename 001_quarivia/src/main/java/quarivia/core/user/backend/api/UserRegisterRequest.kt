package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

/**
 * A plain class, so its toString leaves out the password hash and the keys.
 */
@Serializable
class UserRegisterRequest(
    val firstName: String,
    val lastName: String,
    val email: String,
    val passwordHash: String,
    val captchaResponse: String,
    val publicKeyBase64: String,
    val privateKeyEncryptedBase64: String,
    val partnerCode: String?,
)
