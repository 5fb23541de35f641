/*
 * Grants or refuses directory and file access by comparing this caller's read or write level with
 * a directory's owner value, and answers with a status string. Owner values at or above
 * mfaRequiredLevel also need mfa to be set. Files defer to their parent directory's check, and the
 * persistence checks refuse content whose governing owner reaches the MFA threshold.
 */
package quarivia.idp.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class AccessLevelAuthorizer(
    val readLevel: Int,
    val writeLevel: Int,
    val mfa: Boolean,
    val mfaRequiredLevel: Int
): Authorizer {

    override fun requestDirectoryReadAccess(dir: DirectoryMetadata): String {
        // A missing owner counts as 0.
        val dirOwner = dir.owner ?: 0

        return requestDirectoryReadAccessForOwner(dirOwner)
    }

    override fun requestDirectoryReadAccessForOwner(dirOwner: Int): String {
        // Example with readLevel 3 and mfaRequiredLevel 2: owner 1 gives OK, owner 2 gives
        // MFA_REQUIRED unless mfa is true, and owner 4 gives INSUFFICIENT_ACCESS.
        return if(readLevel >= dirOwner) {
            if(dirOwner >= mfaRequiredLevel)
                if(mfa) "OK" else "MFA_REQUIRED"
            else "OK"

        } else "INSUFFICIENT_ACCESS"
    }

    override fun requestDirectoryWriteAccess(dir: DirectoryMetadata): String {
        val dirOwner = dir.owner ?: 0

        return requestDirectoryWriteAccessForOwner(dirOwner)
    }

    override fun requestDirectoryWriteAccessForOwner(dirOwner: Int): String {
        // This is the same decision as the read check but uses writeLevel, so a write can be
        // refused where a read is granted.
        return if(writeLevel >= dirOwner) {
            if(dirOwner >= mfaRequiredLevel)
                if(mfa) "OK" else "MFA_REQUIRED"
        else "OK"
        } else "INSUFFICIENT_ACCESS"
    }

    /**
     * The file itself is not examined; the result is the parent directory's read check.
     */
    override fun requestFileReadAccess(file: FileMetadata, parent: DirectoryMetadata): String {
        return requestDirectoryReadAccess(parent)
    }

    override fun requestFileWriteAccess(file: FileMetadata, parent: DirectoryMetadata): String {
        return requestDirectoryWriteAccess(parent)
    }

    override fun isDirectoryPersistenceAllowed(
        dir: DirectoryMetadata,
        parentDirectories: List<DirectoryMetadata>
    ): Boolean {
        // We need to get the direct parent directory to this directory. If there is none, we just retrieve the
        // owner from this directory
        val parentDir = parentDirectories.firstOrNull { it.directories.contains(dir.hash) }

        // Only the first directory listing this hash is used. The result is true when the
        // governing owner is absent or below mfaRequiredLevel, so anything that would need MFA
        // returns false.
        return if(parentDir != null) {
            parentDir.owner == null || parentDir.owner < mfaRequiredLevel
        } else {
            dir.owner == null || dir.owner < mfaRequiredLevel
        }
    }

    override fun isFilePersistenceAllowed(
        file: FileMetadata,
        parentDirectories: List<DirectoryMetadata>
    ): Boolean {
        // We need to get the direct parent directory of this file. If there is none, persistence is allowed
        val parentDir = parentDirectories.firstOrNull { it.files.contains(file.hash) }

        // The owner threshold is the same as in the directory case.
        return if(parentDir != null) {
            parentDir.owner == null || parentDir.owner < mfaRequiredLevel
        } else {
            true
        }
    }
}
