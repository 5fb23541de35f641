/*
 * Serializable request naming, by id, the space the role is for.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class UserAssumeRoleRequest(val spaceId: Int)
