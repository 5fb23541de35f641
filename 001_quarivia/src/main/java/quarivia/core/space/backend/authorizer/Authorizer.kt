/*
 * Defines per-user space authorization in which the check methods return null when allowed or an
 * error code string otherwise. canReadDir and canWriteDir reduce these results to booleans.
 * verifyDirectoryAdd and verifyDirectoryRemove instead throw MetadataPermissionDeniedException,
 * carrying the code and the offending directory.
 */
package quarivia.core.space.backend.authorizer

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

interface Authorizer {
    val userId: Int
    fun canManageSpace(space: Space): Boolean
    fun canReadDir(space: Space, dir: DirectoryMetadata): Boolean {
        return checkDirectoryReadAccess(space, dir) == null
    }

    fun canWriteDir(space: Space, dir: DirectoryMetadata, parentDir: DirectoryMetadata?): Boolean {
        return checkDirectoryWriteAccess(space, dir, parentDir) == null
    }

    fun checkDirectoryReadAccess(space: Space, dir: DirectoryMetadata): String?
    fun checkDirectoryWriteAccess(space: Space, dir: DirectoryMetadata, parentDir: DirectoryMetadata?): String?

    fun verifyDirectoryAdd(space: Space, addedDir: DirectoryMetadata, parentDir: DirectoryMetadata?) {
        val errorCode = checkDirectoryWriteAccess(space, addedDir, parentDir)
        if (errorCode != null) {
            throw MetadataPermissionDeniedException(errorCode, addedDir)
        }
    }

    /**
     * Uses the same write check as adding. parentDir is non-null here, so AccessLevelAuthorizer's
     * root-must-be-public rule never applies to removals.
     */
    fun verifyDirectoryRemove(space: Space, removedDir: DirectoryMetadata, parentDir: DirectoryMetadata) {
        val errorCode = checkDirectoryWriteAccess(space, removedDir, parentDir)
        if (errorCode != null) {
            throw MetadataPermissionDeniedException(errorCode, removedDir)
        }
    }
}
