/*
 * Wraps another MetadataProvider and remembers each directory and file it finds by hash, so repeat
 * lookups skip the delegate; storeMetadata can fill both caches ahead of any lookup.
 */
package quarivia.core.space.frontend.metadata

import quarivia.core.logging.PicologLogger
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class CachingMetadataProvider(private val delegate: MetadataProvider) : MetadataProvider {
    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.CachingMetadataProvider")
    private val cachedDirs = mutableMapOf<String, DirectoryMetadata?>()
    private val cachedFiles = mutableMapOf<String, FileMetadata?>()
    override val spaceId: Int = delegate.spaceId

    override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
        // getOrPut treats a stored null as absent, so a hash the delegate cannot find is asked for
        // again on every call.
        return cachedDirs.getOrPut(hash) { delegate.getDirectoryOrNull(hash) }
    }

    override suspend fun getFileOrNull(hash: String): FileMetadata? {
        return cachedFiles.getOrPut(hash) { delegate.getFileOrNull(hash) }
    }

    fun storeMetadata(dirs: List<DirectoryMetadata>, files: List<FileMetadata>) {
        log.debug("Storing ${dirs.size} dirs and ${files.size} files")
        // Entries stored here replace earlier ones with the same hash.
        files.forEach { cachedFiles[it.hash] = it }
        dirs.forEach { cachedDirs[it.hash] = it }
    }

}
