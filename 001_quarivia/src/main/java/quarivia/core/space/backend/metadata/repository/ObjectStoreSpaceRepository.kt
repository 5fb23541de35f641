/*
 * Keeps all spaces in one JSON list object and updates them by read-modify-write. Every write goes
 * through modify, which loads the list, applies a change and writes the whole list back while
 * locked holds both the in-process mutex and the shared lock object. Reads such as findAll and the
 * finders take no lock, so they may see the list as it stood between writes. loadNextId guards its
 * counter object with the same lock, so each call gets its own id. A change that throws does so
 * before anything is written, which leaves the stored list as it was.
 */
package quarivia.core.space.backend.metadata.repository

import java.util.ConcurrentModificationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.repository.QueryParams
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.AlreadyExistsException
import quarivia.core.util.error.NotFoundException

/**
 * [SpaceRepository] kept in an [ObjectStore] as one JSON list of all spaces, beside a counter of space ids.
 * Clients sharing the store change them one at a time: a client writes its [clientName] into a lock object
 * and holds the lock when its name is still there [lockWaitMillis] later. A lock held longer than
 * [maxLockWaits] waits is taken as left over and taken over. Within this client, [mutex] lets one change run at a time.
 */
class ObjectStoreSpaceRepository(
    private val clientName: String,
    private val objectStore: ObjectStore,
    private val lockWaitMillis: Long,
    private val maxLockWaits: Int = 20
) : SpaceRepository {
    /**
     * ObjectLocator gives "spaces", so the counter and lock objects sit beside it as
     * "spaces.next_id" and "spaces.lock".
     */
    private val indexKey = ObjectLocator().getSpaceIndexKey()
    private val nextIdKey = "$indexKey.next_id"
    private val lockKey = "$indexKey.lock"
    private val serializer = ListSerializer(Space.serializer())
    private val mutex = Mutex()

    /**
     * A missing index object means there are no spaces yet, which gives an empty list.
     */
    override suspend fun findAll(): List<Space> =
        objectStore.getObjectAsByteArrayOrNull(indexKey)?.let { Json.decodeFromString(serializer, it.decodeToString()) }
            ?: emptyList()

    /**
     * Each param's name selects an accessor from fieldMap through getValue, which throws for an
     * unknown name; a space matches only when every param equals its field.
     */
    override suspend fun findWhere(where: QueryParams): List<Space> =
        findAll().filter { space -> where.params().all { fieldMap.getValue(it.name)(space) == it.value } }

    override suspend fun loadNextId(encoded: Boolean): Int = locked {
        // The counter starts at 1 when absent: the first call returns 1 and stores 2, and the next
        // returns 2.
        val id = objectStore.getObjectAsByteArrayOrNull(nextIdKey)?.decodeToString()?.toInt() ?: 1
        objectStore.putObject(nextIdKey, (id + 1).toString().encodeToByteArray())
        id
    }

    override suspend fun insert(entity: Space) = modify { spaces ->
        if (spaces.any { it.id == entity.id }) throw AlreadyExistsException("Space ${entity.id} already exists")
        spaces + entity
    }

    /**
     * replace throws NotFoundException for an unknown id, so nothing is written.
     */
    override suspend fun update(entity: Space) = modify { spaces -> replace(spaces, entity.id) { entity } }

    /**
     * Deleting an unknown id leaves the list unchanged but still writes it back.
     */
    override suspend fun deleteSpace(spaceId: Int) = modify { spaces -> spaces.filter { it.id != spaceId } }

    override suspend fun loadSpaceOrNull(spaceId: Int): Space? = findAll().firstOrNull { it.id == spaceId }

    override suspend fun findSpacesByUserId(userId: Int): List<Space> = findWhere(QueryParams().add("userId", userId))

    override suspend fun findSpaceByUserIdAndName(userId: Int, name: String): Space? =
        findWhere(QueryParams().add("userId", userId).add("name", name)).firstOrNull()

    override suspend fun updateSpace(
        spaceId: Int,
        currentRootDirectoryHash: String,
        newRootDirectory: DirectoryMetadata,
        filesDelta: Int,
        directoriesDelta: Int,
        contentSizeDelta: Long
    ): Space {
        // Assigned inside the lambda, which modify runs before returning, so it is set when read
        // at the end unless an exception was thrown.
        lateinit var updated: Space
        modify { spaces ->
            replace(spaces, spaceId) { space ->
                if (space.rootDirectoryHash != currentRootDirectoryHash) {
                    // Compare-and-set on the root hash: if another commit replaced the root after
                    // the caller read it, the update fails and nothing is written.
                    throw ConcurrentModificationException("Root of space $spaceId is no longer $currentRootDirectoryHash")
                }
                // Totals move by signed deltas, so filesTotal 10 with filesDelta -3 becomes 7, and
                // commitId follows the new root.
                updated = space.copy(
                    rootDirectoryHash = newRootDirectory.hash,
                    commitId = newRootDirectory.commitId,
                    filesTotal = space.filesTotal + filesDelta,
                    directoriesTotal = space.directoriesTotal + directoriesDelta,
                    contentSizeTotal = space.contentSizeTotal + contentSizeDelta
                )
                updated
            }
        }
        return updated
    }

    override suspend fun updateLatestAttestedCommitId(spaceId: Int, latestAttestedCommitId: Int) = modify { spaces ->
        replace(spaces, spaceId) { it.copy(latestAttestedCommitId = latestAttestedCommitId) }
    }

    private fun replace(spaces: List<Space>, spaceId: Int, change: (Space) -> Space): List<Space> {
        // An unknown id throws before mapping, so a change lambda only runs for an existing space.
        if (spaces.none { it.id == spaceId }) throw NotFoundException("Space $spaceId not found")
        return spaces.map { if (it.id == spaceId) change(it) else it }
    }

    private suspend fun modify(change: (List<Space>) -> List<Space>) = locked {
        // The list is read inside the lock, so changes that other clients wrote before the lock
        // was taken are kept.
        val spaces = change(findAll())
        objectStore.putObject(indexKey, Json.encodeToString(serializer, spaces).encodeToByteArray())
    }

    /**
     * The mutex makes calls on this instance queue up before any of them contends for the shared
     * lock object.
     */
    private suspend fun <T> locked(action: suspend () -> T): T = mutex.withLock {
        var waits = 0
        while (true) {
            val holder = objectStore.getObjectAsByteArrayOrNull(lockKey)?.decodeToString()
            // The lock is taken when it is free, already ours, or after more than maxLockWaits
            // busy readings; with maxLockWaits 20, the 21st busy reading takes it over.
            if (holder == null || holder == clientName || ++waits > maxLockWaits) {
                objectStore.putObject(lockKey, clientName.encodeToByteArray())
                delay(lockWaitMillis)
                // The wait after writing lets a competing client's write land first, so the lock
                // is ours only if our name is still there; otherwise the loop tries again.
                if (objectStore.getObjectAsByteArrayOrNull(lockKey)?.decodeToString() == clientName) break
            } else {
                // Another client holds the lock, so wait and read it again.
                delay(lockWaitMillis)
            }
        }
        try {
            action()
        } finally {
            // The lock object is removed whether action returns or throws.
            objectStore.deleteObject(lockKey)
        }
    }
}
