/*
 * Grants directory access within one space by comparing a directory's numeric owner level with the
 * caller's read and write levels, and demands the mfa flag for levels at or above PRIVATE. Each
 * check returns null when allowed or an AuthorizationError name when refused. Writes also require
 * a root directory to be PUBLIC and a child's level to be no lower than its parent's.
 */
package quarivia.core.space.backend.authorizer

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

class AccessLevelAuthorizer(
    val spaceId: Int,
    val readLevel: Int,
    val writeLevel: Int,
    val mfa: Boolean
) : Authorizer {
    private val log = PicologLogger.create(this.javaClass.name)

    constructor(space: Space, readLevel: Int, writeLevel: Int, mfa: Boolean) :
            this(space.id, readLevel, writeLevel, mfa)

    override val userId: Int
        get() = throw UnsupportedOperationException()

    override fun canManageSpace(space: Space): Boolean {
        return false
    }

    override fun checkDirectoryReadAccess(space: Space, dir: DirectoryMetadata): String? {
        if (space.id != spaceId) {
            return AuthorizationError.NO_READ_ACCESS.name
        }

        // A directory without an owner counts as level 0. For example, with readLevel 40 and no
        // mfa, a level-10 directory passes, while a level-40 directory is refused because 40
        // reaches the MFA threshold.
        val dirLevel = dir.owner ?: 0
        return if (readLevel < dirLevel) {
            AuthorizationError.NO_READ_ACCESS.name
        } else if (dirLevel < mfaRequiredLevel || mfa) {
            null
        } else {
            AuthorizationError.NO_READ_ACCESS.name
        }
    }

    override fun checkDirectoryWriteAccess(
        space: Space,
        dir: DirectoryMetadata,
        parentDir: DirectoryMetadata?
    ): String? {
        if (space.id != spaceId) {
            return AuthorizationError.NO_READ_ACCESS.name
        }

        val dirLevel = dir.owner ?: 0
        if (parentDir != null) {
            // The parent's owner must be set, or the !! throws. For example, a parent at 40 with a
            // child at 10 is refused as BAD_OWNER.
            if (parentDir.owner!! > dirLevel) {
                log.debug("User is not allowed to write dir ${dir.hash}, because child dir cannot have lower access level than its parent")
                return AuthorizationError.BAD_OWNER.name
            }
        } else if (dirLevel != AccessLevel.PUBLIC.owner) {
            log.debug("User is not allowed to write dir ${dir.hash}, because root dir must be public")
            return AuthorizationError.BAD_ROOT.name
        }

        return if (writeLevel < dirLevel) {
            log.debug("User is not allowed to write dir ${dir.hash}, because it's above user's write level")
            AuthorizationError.NO_WRITE_ACCESS.name
        } else if (dirLevel < mfaRequiredLevel) {
            null
        } else if (mfa) {
            null
        } else {
            log.debug("User is not allowed to write dir ${dir.hash}, because adding private content requires MFA")
            AuthorizationError.NO_WRITE_ACCESS.name
        }
    }

    private val mfaRequiredLevel = AccessLevel.PRIVATE.owner
}
