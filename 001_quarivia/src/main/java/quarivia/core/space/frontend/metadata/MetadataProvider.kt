/*
 * Looks up directory and file metadata by hash within one space; implementers supply only the
 * nullable lookups and get the throwing variants for free.
 */
package quarivia.core.space.frontend.metadata

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface MetadataProvider {
    val spaceId: Int
    /**
     * getDirectory and getFile turn a null from these lookups into MissingMetadataException naming
     * the hash and spaceId.
     */
    suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata?
    suspend fun getDirectory(hash: String): DirectoryMetadata =
        getDirectoryOrNull(hash)
            ?: throw MissingMetadataException("Directory $hash not found (space $spaceId)")

    suspend fun getFileOrNull(hash: String): FileMetadata?
    suspend fun getFile(hash: String): FileMetadata =
        getFileOrNull(hash)
            ?: throw MissingMetadataException("File $hash not found (space $spaceId)")
}
