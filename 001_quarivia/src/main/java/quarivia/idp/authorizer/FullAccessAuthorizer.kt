/*
 * Authorizer that grants everything: every access check returns "OK" and every persistence check
 * returns true, whatever the levels, MFA state or owner.
 */
package quarivia.idp.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class FullAccessAuthorizer: Authorizer {
    override fun requestDirectoryReadAccess(dir: DirectoryMetadata): String {
        return "OK"
    }

    override fun requestDirectoryReadAccessForOwner(dirOwner: Int): String {
        return "OK"
    }

    override fun requestDirectoryWriteAccess(dir: DirectoryMetadata): String {
        return "OK"
    }

    override fun requestDirectoryWriteAccessForOwner(dirOwner: Int): String {
        return "OK"
    }

    /**
     * The arguments are ignored, so no parent directory check or MFA requirement applies, unlike
     * in AccessLevelAuthorizer.
     */
    override fun requestFileReadAccess(file: FileMetadata, parent: DirectoryMetadata): String {
        return "OK"
    }

    override fun requestFileWriteAccess(file: FileMetadata, parent: DirectoryMetadata): String {
        return "OK"
    }

    /**
     * This returns true even for directories whose owner would need MFA under
     * AccessLevelAuthorizer.
     */
    override fun isDirectoryPersistenceAllowed(
        dir: DirectoryMetadata,
        parentDirectories: List<DirectoryMetadata>
    ): Boolean {
        return true
    }

    /**
     * This likewise returns true whether or not any listed directory contains the file.
     */
    override fun isFilePersistenceAllowed(file: FileMetadata, parentDirectories: List<DirectoryMetadata>): Boolean {
        return true
    }
}
