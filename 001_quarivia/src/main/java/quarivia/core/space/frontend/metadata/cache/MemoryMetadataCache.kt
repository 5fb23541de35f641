/*
 * Keeps metadata in memory, separated by space id. Each space entry holds directory and file
 * metadata keyed by hash, plus the last fetched `Space`. Reads look entries up without creating
 * anything and return null for unknown spaces or hashes. Writes go through `getOrCreateSpace`, so
 * an entry appears on first write. Entries disappear only through `deleteAllOfSpace` or `clear`.
 */
package quarivia.core.space.frontend.metadata.cache

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class MemoryMetadataCache : MetadataCache {
    private class SpaceCache(
        val dirs: MutableMap<String, DirectoryMetadata> = mutableMapOf(),
        val files: MutableMap<String, FileMetadata> = mutableMapOf(),
        var space: Space? = null,
    )

    private val spaceCaches = mutableMapOf<Int, SpaceCache>()

    override suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? {
        return spaceCaches[spaceId]?.dirs?.get(hash)
    }

    override suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata? {
        return spaceCaches[spaceId]?.files?.get(hash)
    }

    override suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space? {
        return spaceCaches[spaceId]?.space
    }

    override suspend fun setLastFetchedSpace(space: Space) {
        getOrCreateSpace(space.id).space = space
    }

    override suspend fun storeMetadata(
        spaceId: Int,
        dirs: List<DirectoryMetadata>,
        files: List<FileMetadata>,
    ) {
        val spaceCache = getOrCreateSpace(spaceId)

        // A hash already present is overwritten by the newly stored object.
        files.forEach { spaceCache.files[it.hash] = it }
        dirs.forEach { spaceCache.dirs[it.hash] = it }
    }

    override suspend fun removeLastFetchedSpace(spaceId: Int) {
        // Only the fetched space is dropped, and cached directories and files stay. For an unknown
        // id, this still creates an empty entry.
        getOrCreateSpace(spaceId).space = null
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        // Drops directories, files and the fetched space of this id together.
        spaceCaches.remove(spaceId)
    }

    override suspend fun clear() {
        spaceCaches.clear()
    }

    /**
     * Expected to only be used in mutating functions!
     */
    private fun getOrCreateSpace(spaceId: Int): SpaceCache {
        return spaceCaches.getOrPut(spaceId) {
            SpaceCache()
        }
    }
}
