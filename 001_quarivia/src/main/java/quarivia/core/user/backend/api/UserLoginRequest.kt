package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

/**
 * Data class representing a user login request.
 *
 * This class is used to encapsulate the necessary information
 * required for a user to log in to the system.
 *
 * @property email The email address of the user attempting to log in.
 * @property passwordHash The hashed password of the user.
 * @property captchaResponse The response to the captcha, if any.
 */
@Serializable
data class UserLoginRequest(
    val email: String,
    val passwordHash: String,
    val captchaResponse: String?,
) {
    // leaves out the password hash and the captcha response
    override fun toString(): String {
        return "UserLoginRequest(email=$email)"
    }
}
