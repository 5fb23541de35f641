/*
 * Holds directory and file metadata for each space, looked up by space id and hash, along with the
 * last fetched Space. Implementers supply the nullable lookups and the store, remove and clear
 * operations. The interface builds throwing getters on top of those lookups.
 * createSpaceMetadataProvider binds one space id so that callers can look up entries by hash
 * alone.
 */
package quarivia.core.space.frontend.metadata.cache

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface MetadataCache {

	suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata?

	suspend fun getDirectory(spaceId: Int, hash: String): DirectoryMetadata {
		// Turns a cache miss into MissingMetadataException, so callers that require the entry need
		// no null check.
		return getDirectoryOrNull(spaceId, hash)
			?: throw MissingMetadataException("Directory $hash missing in cache (space $spaceId)")
	}

	suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata?

	suspend fun getFile(spaceId: Int, hash: String): FileMetadata {
		return getFileOrNull(spaceId, hash)
			?: throw MissingMetadataException("File $hash missing in cache (space $spaceId)")
	}

	suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space?

	suspend fun getLastFetchedSpace(spaceId: Int): Space {
		// Unlike the directory and file getters, a missing space raises a plain Exception.
		return getLastFetchedSpaceOrNull(spaceId)
			?: throw Exception("Space $spaceId missing in cache")
	}

	suspend fun setLastFetchedSpace(space: Space)

	suspend fun removeLastFetchedSpace(spaceId: Int)

	suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>)

	suspend fun deleteAllOfSpace(spaceId: Int)

	suspend fun clear()

	/**
	 * The provider keeps no entries of its own and sends each lookup to this cache with the bound
	 * spaceId.
	 */
	fun createSpaceMetadataProvider(spaceId: Int, rootDir: DirectoryMetadata): MetadataProvider = object : MetadataProvider {
		override val spaceId: Int = spaceId

		override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
			return this@MetadataCache.getDirectoryOrNull(spaceId, hash)
		}

		override suspend fun getFileOrNull(hash: String): FileMetadata? {
			return this@MetadataCache.getFileOrNull(spaceId, hash)
		}
	}
}
