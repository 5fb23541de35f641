/*
 * Supplies S3 access credentials per space by calling assume-role on the user management backend.
 * Each response is cached under its space id and reused until its credentials report that a
 * refresh is needed.
 */
package quarivia.backend.aws

import quarivia.core.logging.PicologLogger
import quarivia.core.user.backend.UserMgmtBackend
import quarivia.core.user.backend.api.UserAssumeRoleRequest
import quarivia.core.user.backend.api.UserAssumeRoleResponse

class AwsCredentialsService(
    private val userMgmtBackend: UserMgmtBackend,
) {
    private val log = PicologLogger.create("quarivia.backend.aws.AwsCredentialsService")
    private val assumeRoleCache: MutableMap<Int, UserAssumeRoleResponse> = mutableMapOf()

    suspend fun getS3AccessCredentials(spaceId: Int): UserAssumeRoleResponse {
        val cachedCredentials = assumeRoleCache[spaceId]

        // A first request for a space, or a cached entry whose isRefreshNeeded is true, falls
        // through to a new assume-role call.
        if (cachedCredentials != null && !cachedCredentials.credentials.isRefreshNeeded) {
            return cachedCredentials
        }

        log.debug("Assuming S3 role")
        val assumeRoleResponse = userMgmtBackend.assumeRole(UserAssumeRoleRequest(spaceId))
        // Overwrites any stale entry, so the next call reuses this response.
        assumeRoleCache[spaceId] = assumeRoleResponse

        return assumeRoleResponse
    }
}
