/*
 * Defines how directory and file metadata are stored for each space, keyed by space ID and hash.
 * Implementations supply the nullable lookups, the single and batch inserts and deletes, and
 * commit-range paging. The throwing loads, the presence checks and the space-bound provider are
 * default methods built only on loadDirectoryOrNull and loadFileOrNull. Overriding those two
 * lookups therefore changes the behaviour of every default.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface MetadataRepository {
    suspend fun batchInsert(batchInsert: MetadataBatchInsert)
    suspend fun batchDelete(spaceId: Int, directories: List<String>, files: List<String>)
    suspend fun deleteAllOfSpace(spaceId: Int)
    suspend fun deleteDirectory(spaceId: Int, hash: String)
    suspend fun deleteFile(spaceId: Int, hash: String)
    /**
     * Turns a missing entry into a MissingMetadataException that names the hash and the space, so
     * callers that need the entry never receive null.
     */
    suspend fun loadDirectory(spaceId: Int, hash: String): DirectoryMetadata {
        return loadDirectoryOrNull(spaceId, hash)
            ?: throw MissingMetadataException("Directory $hash not found (space: $spaceId)")
    }

    suspend fun loadDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata?
    suspend fun loadFile(spaceId: Int, hash: String): FileMetadata {
        return loadFileOrNull(spaceId, hash) ?: throw MissingMetadataException("File $hash not found (space: $spaceId)")
    }

    suspend fun loadFileOrNull(spaceId: Int, hash: String): FileMetadata?
    suspend fun findByCommitId(
        spaceId: Int,
        fromCommitId: Int,
        toCommitId: Int,
        continuationToken: String?,
        limit: Int,
    ): FindByCommitIdResult

    suspend fun insertDirectory(spaceId: Int, directoryMetadata: DirectoryMetadata)
    suspend fun insertFile(spaceId: Int, fileMetadata: FileMetadata)
    suspend fun isDataStored(spaceId: Int): Boolean
    /**
     * Presence comes from a full load, so this costs as much as loadDirectoryOrNull unless an
     * implementation overrides it.
     */
    suspend fun isDirectoryPresent(spaceId: Int, hash: String): Boolean {
        return loadDirectoryOrNull(spaceId, hash) != null
    }

    suspend fun isFilePresent(spaceId: Int, hash: String): Boolean {
        return loadFileOrNull(spaceId, hash) != null
    }

    /**
     * Returns a view bound to one space. Each getter passes its hash on with the captured spaceId,
     * so getDirectory and getFile keep the MissingMetadataException behaviour of loadDirectory and
     * loadFile.
     */
    fun createSpaceMetadataProvider(spaceId: Int): MetadataProvider {
        return object : MetadataProvider {
            override val spaceId: Int = spaceId

            override suspend fun getDirectory(hash: String): DirectoryMetadata {
                return loadDirectory(spaceId, hash)
            }

            override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
                return loadDirectoryOrNull(spaceId, hash)
            }

            override suspend fun getFile(hash: String): FileMetadata {
                return loadFile(spaceId, hash)
            }

            override suspend fun getFileOrNull(hash: String): FileMetadata? {
                return loadFileOrNull(spaceId, hash)
            }

        }
    }
}
