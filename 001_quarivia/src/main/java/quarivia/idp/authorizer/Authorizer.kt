/*
 * Contract for deciding access to directories and files and whether they may be persisted. Access
 * checks return status strings, and persistence checks return booleans.
 */
package quarivia.idp.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface Authorizer {
    /**
     * The implementations shown return "OK", "MFA_REQUIRED" or "INSUFFICIENT_ACCESS".
     */
    fun requestDirectoryReadAccess(dir: DirectoryMetadata): String
    /**
     * The ForOwner variants take an owner value directly instead of reading it from metadata.
     */
    fun requestDirectoryReadAccessForOwner(dirOwner: Int): String
    fun requestDirectoryWriteAccess(dir: DirectoryMetadata): String
    fun requestDirectoryWriteAccessForOwner(dirOwner: Int): String
    fun requestFileReadAccess(file: FileMetadata, parent: DirectoryMetadata): String
    fun requestFileWriteAccess(file: FileMetadata, parent: DirectoryMetadata): String

    fun isDirectoryPersistenceAllowed(dir: DirectoryMetadata, parentDirectories: List<DirectoryMetadata>): Boolean
    fun isFilePersistenceAllowed(file: FileMetadata, parentDirectories: List<DirectoryMetadata>): Boolean
}
