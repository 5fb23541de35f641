/*
 * Stores sync connections as SyncConnectionEntity rows and runs every public operation inside
 * db.suspendedTransaction. Local directories are made absolute and saved as strings, and
 * toSyncConnection parses them back with Paths.get when rows are returned. The id-based operations
 * (load, delete and update) find their row through loadEntity, which throws NotFoundException for
 * an unknown id.
 */
package quarivia.sync.syncconnection.repository

import java.nio.file.Path
import java.nio.file.Paths
import quarivia.context.Database
import quarivia.core.util.error.NotFoundException
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionEntity

class RdsSyncConnectionRepository(val db: Database) : SyncConnectionRepository {

    override suspend fun insert(localDir: Path, spaceDir: String, selection: String, spaceId: Int): SyncConnection {
        // The absolute path is both the stored value and the duplicate-check key. With a working
        // directory of /home/x, "a/b" and "/home/x/a/b" therefore count as the same connection.
        val localPathAbs = localDir.toAbsolutePath()
        return db.suspendedTransaction {
            val existingEntity = SyncConnectionEntity.find(localPathAbs.toString())
            // The lookup and the insert share one transaction, so an existing row for the path
            // makes the call throw instead of adding a second row. New rows start enabled and have
            // no sync position.
            if (existingEntity == null) {
                val entity = SyncConnectionEntity.new {
                    this.localDir = localPathAbs.toString()
                    this.spaceId = spaceId
                    this.spaceDir = spaceDir
                    this.syncPosition = null
                    this.selection = selection
                    this.enabled = true
                }
                entity.toSyncConnection()
            } else {
                throw IllegalArgumentException("A sync connection for local path '$localPathAbs' already exists")
            }
        }
    }

    override suspend fun delete(syncConId: Int) {
        db.suspendedTransaction {
            val syncCon = loadEntity(syncConId)
            syncCon.delete()
        }
    }

    override suspend fun list(): List<SyncConnection> {
        return db.suspendedTransaction {
            SyncConnectionEntity.all().map { it.toSyncConnection() }
        }
    }

    override suspend fun load(syncConId: Int): SyncConnection {
        return db.suspendedTransaction {
            loadEntity(syncConId).toSyncConnection()
        }
    }

    override suspend fun findByLocalDirOrNull(localDir: Path): SyncConnection? {
        return db.suspendedTransaction {
            // The same absolute conversion as insert is applied here so the lookup matches the
            // stored string.
            SyncConnectionEntity.find(localDir.toAbsolutePath().toString())?.toSyncConnection()
        }
    }

    override suspend fun update(
        syncConId: Int,
        enabled: Boolean?,
        localDir: Path?,
        selection: String?
    ): SyncConnection {
        return db.suspendedTransaction {
            val entity = loadEntity(syncConId)
            // Each null argument leaves its column unchanged, so update(id) with no other
            // arguments only returns the current state.
            enabled?.let {
                entity.enabled = it
            }
            localDir?.let {
                entity.localDir = it.toAbsolutePath().toString()
            }
            selection?.let {
                entity.selection = it
            }
            entity.toSyncConnection()
        }
    }

    /**
     * This must run inside an open transaction, as every caller here does.
     */
    private fun loadEntity(syncConId: Int): SyncConnectionEntity {
        return loadEntityOrNull(syncConId) ?: throw NotFoundException("Sync connection $syncConId not found")
    }

    private fun loadEntityOrNull(syncConId: Int): SyncConnectionEntity? {
        return SyncConnectionEntity.findById(syncConId)
    }

    companion object {
        internal fun SyncConnectionEntity.toSyncConnection() = SyncConnection(
            id = id.value,
            localDir = Paths.get(this.localDir),
            spaceId = spaceId,
            spaceDir = spaceDir,
            selection = selection,
            enabled = enabled
        )
    }
}
