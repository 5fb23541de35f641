/*
 * Grants management, reading and writing of a space only to the user whose id equals the space's
 * userId. Directory contents and parents are ignored, so the owner passes every check and anyone
 * else gets NO_READ_ACCESS.
 */
package quarivia.core.space.backend.authorizer

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

class UserOwnedSpacesAuthorizer(override val userId: Int) : Authorizer {

    override fun canManageSpace(space: Space): Boolean {
        return space.userId == userId
    }

    override fun checkDirectoryReadAccess(space: Space, dir: DirectoryMetadata): String? {
        if (space.userId != userId) {
            return AuthorizationError.NO_READ_ACCESS.name
        }

        return null
    }

    override fun checkDirectoryWriteAccess(
        space: Space,
        dir: DirectoryMetadata,
        parentDir: DirectoryMetadata?
    ): String? {
        if (space.userId != userId) {
            return AuthorizationError.NO_READ_ACCESS.name
        }

        return null
    }
}
