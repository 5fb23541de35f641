/*
 * Keeps directory and file metadata for each space as JSON objects in an object store, at keys
 * built by ObjectLocator from the space id and the hash. Inserting a directory also appends its
 * hash to a per-commit index object, a comma-separated list of hashes. findByCommitId reads those
 * index objects for a range of commits, loads the listed directories and the files they reference,
 * and returns one page sorted by hash. The page's continuation token is the last hash returned.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectStore
import quarivia.core.objectstore.ObjectType
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.AlreadyExistsException

/**
 * [MetadataRepository] implementation based on an [ObjectStore]. Metadata is stored in JSON format
 * within the object store.
 */
class ObjectStoreMetadataRepository(
    private val objectStore: ObjectStore
) : MetadataRepository {

    private val log = PicologLogger.create("quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository")

    private val objectLocator = ObjectLocator()

    override suspend fun batchInsert(batchInsert: MetadataBatchInsert) {
        log.debug(
            "Batch inserting ${batchInsert.directories.size} directories and " +
                    "${batchInsert.files.size} files (space: ${batchInsert.spaceId})"
        )
        // Verification runs before anything is written. The inserts then run one at a time, so an
        // AlreadyExistsException partway through leaves the earlier entries stored.
        batchInsert.verify()

        batchInsert.directories.forEach { insertDirectory(batchInsert.spaceId, it) }
        batchInsert.files.forEach { insertFile(batchInsert.spaceId, it) }
    }

    override suspend fun batchDelete(spaceId: Int, directories: List<String>, files: List<String>) {
        directories.forEach { deleteDirectory(spaceId, it) }
        files.forEach { deleteFile(spaceId, it) }
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        log.debug("Deleting all metadata of space $spaceId")
        // The commit index objects live under the directory path too, so this call removes them
        // along with the directory objects.
        objectStore.deleteRecursive(objectLocator.getSpacePrefix(spaceId) + ObjectType.DIRECTORY.path + "/")
        objectStore.deleteRecursive(objectLocator.getSpacePrefix(spaceId) + ObjectType.FILE.path + "/")
    }

    override suspend fun loadDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? {
        val key = objectLocator.getDirKey(spaceId, hash)
        return objectStore.getObjectAsByteArrayOrNull(key)?.let { DirectoryMetadata.fromJson(it.decodeToString()) }
    }

    override suspend fun loadFileOrNull(spaceId: Int, hash: String): FileMetadata? {
        val key = objectLocator.getFileKey(spaceId, hash)
        return objectStore.getObjectAsByteArrayOrNull(key)?.let { FileMetadata.fromJson(it.decodeToString()) }
    }

    override suspend fun findByCommitId(
        spaceId: Int,
        fromCommitId: Int,
        toCommitId: Int,
        continuationToken: String?,
        limit: Int
    ): FindByCommitIdResult {
        // The upper bound is excluded: from 3 to 5 reads the index objects of commits 3 and 4
        // only.
        val commitIdRange = (fromCommitId until toCommitId)

        val dirsUnfiltered = commitIdRange.flatMap { commitId ->
            val key = getDirCommitIndexKey(spaceId, commitId)
            // A commit with no index object adds no hashes. A listed hash whose directory object
            // is gone is dropped by mapNotNull.
            objectStore.getObjectAsByteArrayOrNull(key)?.decodeToString()?.split(",") ?: emptyList()
        }.mapNotNull { loadDirectoryOrNull(spaceId, it) }

        // Files are found only through the file lists of the loaded directories. The token filter
        // compares hashes as strings, and distinct removes files referenced by more than one
        // directory.
        val files = dirsUnfiltered.flatMap { it.files }
            .filter { continuationToken == null || it > continuationToken }
            .sortedBy { it }.distinct()
            .map { this.loadFile(spaceId, it) }
        // A referenced file is kept only when its own commit id falls in the range, so an
        // unchanged file from an older commit is left out.
        val filesInRange = files
            .filter { it.commitId in commitIdRange }
            .take(limit)

        // Directories and files are merged into one list keyed by hash and sorted
        // lexicographically, so a page can hold both kinds.
        val result = (
                dirsUnfiltered.filter { continuationToken == null || it.hash > continuationToken }.map { it.hash to it } +
                        filesInRange.map { it.hash to it }
                ).sortedBy { it.first }.take(limit)

        // A full page yields its last hash as the next token. For example, limit 2 with hashes "a"
        // and "b" gives token "b", and the next call keeps only hashes greater than "b". A shorter
        // page ends paging with null.
        return FindByCommitIdResult(
            continuationToken = if (result.size == limit) result.last().first else null,
            directories = result.filter { it.second is DirectoryMetadata }.map { it.second as DirectoryMetadata },
            files = result.filter { it.second is FileMetadata }.map { it.second as FileMetadata }
        )
    }

    override suspend fun insertDirectory(spaceId: Int, directoryMetadata: DirectoryMetadata) {
        val key = objectLocator.getDirKey(spaceId, directoryMetadata.hash)
        val data = directoryMetadata.toJson().encodeToByteArray()

        if (objectStore.doesObjectExist(key))
            throw AlreadyExistsException("Directory metadata object ${directoryMetadata.hash} already exists")
        log.debug("Putting directory metadata object ${directoryMetadata.hash}")
        // The index is updated before the directory object is written.
        addDirToIndex(spaceId, directoryMetadata.commitId, directoryMetadata.hash)
        objectStore.putObject(key, data)
    }

    /**
     * This is a read-modify-write: an index holding "h1" becomes "h1,h2" after h2 is added.
     */
    private suspend fun addDirToIndex(spaceId: Int, commitId: Int, hash: String) {
        val key = getDirCommitIndexKey(spaceId, commitId)
        val oldContent = objectStore.getObjectAsByteArrayOrNull(key)?.decodeToString()
        val newContent = if (oldContent != null) "$oldContent,$hash" else hash
        objectStore.putObject(key, newContent.encodeToByteArray())
    }

    private fun getDirCommitIndexKey(spaceId: Int, commitId: Int): String {
        return objectLocator.getSpacePrefix(spaceId) + ObjectType.DIRECTORY.path + "/commit_index/$commitId"
    }

    override suspend fun insertFile(spaceId: Int, fileMetadata: FileMetadata) {
        val key = objectLocator.getFileKey(spaceId, fileMetadata.hash)
        val data = fileMetadata.toJson().encodeToByteArray()

        if (objectStore.doesObjectExist(key))
            throw AlreadyExistsException("File metadata object ${fileMetadata.hash} already exists")
        log.debug("Putting file metadata object ${fileMetadata.hash}")
        objectStore.putObject(key, data)
    }

    override suspend fun isDataStored(spaceId: Int): Boolean {
        // Any object under the space prefix counts here, not only metadata objects.
        return objectStore.doAnyObjectsExist(objectLocator.getSpacePrefix(spaceId))
    }

    override suspend fun deleteDirectory(spaceId: Int, hash: String) {
        val key = objectLocator.getDirKey(spaceId, hash)
        log.debug("Deleting directory object $key")
        // The commit index is not changed on delete. A deleted hash left in the index is skipped
        // later because its load returns null.
        objectStore.deleteObject(key)
    }

    override suspend fun deleteFile(spaceId: Int, hash: String) {
        val key = objectLocator.getFileKey(spaceId, hash)
        log.debug("Deleting file object $key")
        objectStore.deleteObject(key)
    }
}
