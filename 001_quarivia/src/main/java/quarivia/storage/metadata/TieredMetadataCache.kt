/*
 * Presents two metadata caches as one. Directory and file lookups try the volatile store first and
 * fall back to the persistent one. Last-fetched space records live only in the persistent store.
 * New metadata is split between the two stores by an authorizer check. Clearing and per-space
 * deletion reach both stores, volatile first.
 */
package quarivia.storage.metadata

import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.idp.authorizer.Authorizer

class TieredMetadataCache(
    private val volatileStore: MetadataCache,
    private val persistentStore: MetadataCache,
    private val getAuthorizer: suspend () -> Authorizer,
): MetadataCache {
    override suspend fun clear() {
        volatileStore.clear()
        persistentStore.clear()
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        volatileStore.deleteAllOfSpace(spaceId)
        persistentStore.deleteAllOfSpace(spaceId)
    }

    override suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? {
        // A hit in the volatile store hides any entry with the same space and hash in the
        // persistent store; null comes back only when both miss.
        return volatileStore.getDirectoryOrNull(spaceId, hash)
            ?: persistentStore.getDirectoryOrNull(spaceId, hash)
    }

    override suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata? {
        return volatileStore.getFileOrNull(spaceId, hash)
            ?: persistentStore.getFileOrNull(spaceId, hash)
    }

    override suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space? {
        return persistentStore.getLastFetchedSpaceOrNull(spaceId)
    }

    override suspend fun setLastFetchedSpace(space: Space) {
        persistentStore.setLastFetchedSpace(space)
    }

    override suspend fun removeLastFetchedSpace(spaceId: Int) {
        persistentStore.removeLastFetchedSpace(spaceId)
    }

    // Entries the authorizer allows to persist go to the persistent store, all others to the volatile one.
    override suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>) {
        // The authorizer is fetched once per call, so every entry in one batch is judged by the
        // same authorizer.
        val authorizer = getAuthorizer()

        val nonPersistFiles = mutableListOf<FileMetadata>()
        val nonPersistDirs = mutableListOf<DirectoryMetadata>()
        val persistFiles = mutableListOf<FileMetadata>()
        val persistDirs = mutableListOf<DirectoryMetadata>()

        files.forEach {
            // The whole incoming directory list is passed along, so a file's decision can depend
            // on directories stored in the same batch.
            if (authorizer.isFilePersistenceAllowed(it, dirs)) {
                persistFiles.add(it)
            } else {
                nonPersistFiles.add(it)
            }
        }

        dirs.forEach {
            if (authorizer.isDirectoryPersistenceAllowed(it, dirs)) {
                persistDirs.add(it)
            } else {
                nonPersistDirs.add(it)
            }
        }

        // Both stores are always called, even with empty lists; for example, if every entry is
        // allowed, the volatile store receives two empty lists.
        volatileStore.storeMetadata(spaceId, nonPersistDirs, nonPersistFiles)
        persistentStore.storeMetadata(spaceId, persistDirs, persistFiles)
    }
}
