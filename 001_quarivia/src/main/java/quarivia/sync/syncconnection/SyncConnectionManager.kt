/*
 * Manages sync connections that pair a local directory with a directory inside a space, and
 * delegates the stored connection records to an RDS repository on the same database. Before any
 * directory is created or any record is inserted or updated, creation and relocation check that
 * the new local path does not sit inside an already synced directory. Removal and reset also clear
 * the connection's file state store. Listing deletes any connection whose space is not among the
 * known spaces.
 */
package quarivia.sync.syncconnection

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.runBlocking

import org.slf4j.LoggerFactory

import quarivia.context.Database
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.localwatch.LocalPath
import quarivia.sync.syncconnection.repository.RdsSyncConnectionRepository
import quarivia.sync.syncconnection.repository.SyncConnectionRepository

class SyncConnectionManager(
    val db: Database,
    val spaceFrontendService: SpaceFrontendService
): SyncConnectionRepository by RdsSyncConnectionRepository(db) {

    companion object {
        const val defaultSyncSelection = "+**,-.**,-**/.**,-**/*.tmp"
    }

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Steps run in a fixed order: nesting check, then local directory check or creation, then
     * space directory creation, and only then the insert. A failure in a later step leaves the
     * directories created by earlier steps in place.
     */
    suspend fun createSyncConnection(localDir: Path, spaceDir: String, selection: String, spaceId: Int): SyncConnection {
        val localPathAbs = localDir.toAbsolutePath()
        log.info("Creating new sync connection for '$localPathAbs' to 'space://$spaceId/$spaceDir'")

        // Verify that we do not already sync in this directory
        verifyNotNested(localPathAbs);

        // Verify local directory
        if(Files.exists(localPathAbs)) {
            LocalPath.verifyLocalPath(localPathAbs)
            log.debug("Using existing local directory $localPathAbs")
        } else {
            // A missing directory is checked through its parent and then created, along with any
            // missing ancestors.
            LocalPath.verifyLocalPath(localPathAbs.parent)
            log.debug("Creating local directory $localPathAbs")
            Files.createDirectories(localPathAbs)
        }

        // Create the space directory
        if(spaceDir != "") {
            // runBlocking blocks the calling thread until the space directory exists. An empty
            // spaceDir skips this step.
            runBlocking(block = CreateSpaceDirectory(this, spaceId, spaceDir))
        }

        val syncCon = insert(localDir, spaceDir, selection, spaceId)

        log.info("Sync connection ${syncCon.id} has been added")
        return syncCon
    }

    suspend fun listAndCheckSyncConnections(): List<SyncConnection> = listAndCheckSyncConnections(spaceFrontendService.listSpaces())

    /**
     * For example, with spaces 1 and 2 and connections on spaces 1 and 3, the connection on space
     * 3 is deleted and only the space 1 connection is returned.
     */
    suspend fun listAndCheckSyncConnections(spaces: List<Space>): List<SyncConnection> =
        list().mapNotNull {
            val space = spaces.find{ space -> space.id == it.spaceId }
            if(space == null) {
                log.warn("Space '${it.spaceId}' used in sync con ${it.id} not found - deleting sync con")
                removeSyncConnection(it.id)
                null
            } else {
                it
            }
        }

    suspend fun removeSyncConnection(localDir: Path) {
        // Delete all things related to the sync connection
        val path = localDir.toAbsolutePath()

        val id = findByLocalDir(path).id
        removeSyncConnection(id)
    }

    suspend fun removeSyncConnection(syncConId: Int) {
        // Delete all things related to the sync connection
        log.info("Removing sync connection $syncConId")
        // The connection record is deleted first, then its stored file states.
        delete(syncConId)
        RdsFileStateStore(db, syncConId).deleteAll()

        log.info("Sync connection has been removed")
    }

    suspend fun modifySyncConnection(syncConId: Int, selection: String? = null, enabled: Boolean? = null, localDir: Path? = null): SyncConnection {
        log.info("Modifying sync connection $syncConId")

        if(localDir != null) {
            val localPathAbs = localDir.toAbsolutePath()
            LocalPath.verifyLocalPath(localPathAbs)
            // The check includes this connection itself, so moving connection /a to /a/b is
            // rejected.
            verifyNotNested(localPathAbs);

            // A missing target directory only logs a warning. It is not created here.
            if(!Files.exists(localPathAbs)) {
                log.warn("New local directory $localPathAbs does not exist - make sure to move the old dir!")
            }
        }

        return update(syncConId, enabled, localDir, selection)
    }

    suspend fun resetSyncConnection(localDir: Path) {
        val syncCon = findByLocalDir(localDir)

        // Reset the sync connection (i.e. purge the file state table so the connection will be re-synced upon next rescan)
        log.info("Resetting sync connection for ${syncCon.localDir} (sync connection ${syncCon.id})")
        // Clearing the file states and resetting the sync position together make the next rescan
        // treat the whole directory as unsynced.
        RdsFileStateStore(db, syncCon.id).deleteAll()
        db.suspendedTransaction(statement = ResetSyncPosition(syncCon))

        log.info("Reset complete")
    }

    private suspend fun verifyNotNested(localPathAbs: Path) {
        for (syncConnection in list()) {
            // Path.startsWith compares whole name elements, so /data/ab does not match /data/a,
            // but an equal path does. Only a path at or below an existing connection's directory
            // is rejected. An existing connection below the new path passes.
            if(localPathAbs.startsWith(syncConnection.localDir)) {
                throw IllegalArgumentException("Cannot create a sync connection within already synced directory ${syncConnection.localDir}")
            }
        }
    }

}
