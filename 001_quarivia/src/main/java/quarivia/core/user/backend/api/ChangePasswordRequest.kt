/*
 * Serializable request with the old password hash and the new secret.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
class ChangePasswordRequest(val oldPasswordHash: String, val newPwd: NewSecret)
