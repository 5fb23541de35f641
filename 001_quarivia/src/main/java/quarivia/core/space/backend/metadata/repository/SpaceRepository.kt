/*
 * Defines how spaces are stored and looked up on top of the generic CRUD repository. insertSpace
 * reads the encryption and versioning flags from a root directory's space config, takes a new id,
 * inserts the resulting Space and returns it. loadSpace builds on loadSpaceOrNull, and fieldMap
 * gives the CRUD base every Space property by name.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.repository.CrudRepository
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

interface SpaceRepository : CrudRepository<Space> {
    suspend fun insertSpace(
        userId: Int,
        rootDirectory: DirectoryMetadata,
        name: String?,
        filesTotal: Int,
        directoriesTotal: Int,
        contentSizeTotal: Long
    ): Space {
        // Only a root directory carries a space config, so any other directory is rejected here,
        // before an id is taken or anything is inserted.
        val spaceConfig = rootDirectory.spaceConfig ?: throw InvalidArgumentException("Not a root dir")
        // A new space starts with no attested commit, and its totals are taken as given rather
        // than counted from the directory.
        val space = Space(
            id = loadNextId(true),
            userId = userId,
            encrypted = spaceConfig.encrypted,
            versioned = spaceConfig.versioned,
            rootDirectoryHash = rootDirectory.hash,
            commitId = rootDirectory.commitId,
            latestAttestedCommitId = null,
            name = name,
            filesTotal = filesTotal,
            directoriesTotal = directoriesTotal,
            contentSizeTotal = contentSizeTotal
        )
        insert(space)
        return space
    }

    suspend fun deleteSpace(spaceId: Int)

    suspend fun loadSpaceOrNull(spaceId: Int): Space?

    suspend fun loadSpace(spaceId: Int): Space {
        // Callers that require the space get a NotFoundException naming the id instead of null.
        return loadSpaceOrNull(spaceId) ?: throw NotFoundException("Space $spaceId not found")
    }

    suspend fun findSpacesByUserId(userId: Int): List<Space>

    suspend fun findSpaceByUserIdAndName(userId: Int, name: String): Space?

    suspend fun updateSpace(
        spaceId: Int,
        currentRootDirectoryHash: String,
        newRootDirectory: DirectoryMetadata,
        filesDelta: Int,
        directoriesDelta: Int,
        contentSizeDelta: Long
    ): Space

    suspend fun updateLatestAttestedCommitId(spaceId: Int, latestAttestedCommitId: Int)

    /**
     * The getter builds a new map on every access, and each key matches the name of the Space
     * property it reads.
     */
    override val fieldMap: Map<String, (Space) -> Any?>
        get() = mapOf(
            "id" to { it.id },
            "userId" to { it.userId },
            "encrypted" to { it.encrypted },
            "versioned" to { it.versioned },
            "rootDirectoryHash" to { it.rootDirectoryHash },
            "commitId" to { it.commitId },
            "latestAttestedCommitId" to { it.latestAttestedCommitId },
            "name" to { it.name },
            "filesTotal" to { it.filesTotal },
            "directoriesTotal" to { it.directoriesTotal },
            "contentSizeTotal" to { it.contentSizeTotal }
        )
}
