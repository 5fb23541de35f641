/*
 * Declares sync-connection storage operations keyed by id or local directory. findByLocalDir
 * builds a throwing lookup on top of findByLocalDirOrNull.
 */
package quarivia.sync.syncconnection.repository

import java.nio.file.Path
import quarivia.sync.syncconnection.SyncConnection

interface SyncConnectionRepository {
    suspend fun insert(localDir: Path, spaceDir: String, selection: String, spaceId: Int): SyncConnection

    suspend fun delete(syncConId: Int)

    suspend fun list(): List<SyncConnection>

    /**
     * The shown implementation never returns null here and throws NotFoundException instead.
     */
    suspend fun load(syncConId: Int): SyncConnection?

    suspend fun findByLocalDir(localDir: Path) =
        findByLocalDirOrNull(localDir)
            ?: throw IllegalArgumentException("A sync connection for local path $localDir does not exist")

    suspend fun findByLocalDirOrNull(localDir: Path): SyncConnection?

    suspend fun update(
        syncConId: Int,
        enabled: Boolean? = null,
        localDir: Path? = null,
        selection: String? = null
    ): SyncConnection
}
