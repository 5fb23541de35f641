package quarivia.core.space.backend.metadata

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate
import quarivia.core.util.error.InvalidArgumentException

/**
 * Class for checking the consistency of updated metadata. If all metadata is consistent,
 * then it creates an object, which represents the transaction.
 */
class MetadataUpdater(
    private val metadataProvider: MetadataProvider,
) {
    private val log = PicologLogger.create("quarivia.core.space.backend.metadata.MetadataUpdater")

    /**
     * Checks if all metadata are consistent and prepare everything for writing it to persistence.
     *
     * @param oldRootDirectoryHash hash of the old root directory metadata
     * @param newDirectories subtree of new directories, should be without files
     * @param newFiles new file nodes
     * @param verifyDirectoryAddedChangeHook hook to verify a changed directory added to an existing directory
     * @param verifyDirectoryRemovedChangeHook hook to verify a deleted sub directory of an existing directory
     * @return the structure is consistent and constructed metadata batch update object
     */
    suspend fun createMetadataBatchUpdate(
        oldRootDirectoryHash: String,
        newDirectories: List<DirectoryMetadata>,
        newFiles: List<FileMetadata>,
        verifyDirectoryAddedChangeHook: (changedDir: DirectoryMetadata, parentDir: DirectoryMetadata) -> Unit = { _, _ -> },
        verifyDirectoryRemovedChangeHook: (changedDir: DirectoryMetadata, parentDir: DirectoryMetadata) -> Unit =
            { _, _ -> },
    )
        : MetadataBatchUpdate {
        log.info("Creating metadata batch update")

        val newRoot = newDirectories.first()
        val oldRoot = metadataProvider.getDirectory(oldRootDirectoryHash)

        if (newDirectories.distinct().size != newDirectories.size) {
            throw InvalidArgumentException("Directory objects must be unique")
        }
        if (newFiles.distinct().size != newFiles.size) {
            throw InvalidArgumentException("File objects must be unique")
        }

        // verify if the root directory, the ancestor directory and the ancestor of the ancestor, etc.
        // are all consistent and the root has a space config
        MetadataVerifier.verifyRootDirectoryChain(newRoot, oldRoot)

        newRoot.spaceConfig!!

        checkForNameCollisions(newDirectories, newFiles)

        // sub directory hash -> parent directory
        val parentMap = mutableMapOf<String, DirectoryMetadata>()
        // a list which contains all hashes of directories, which exists in new structure,
        // but elements will be removed, if there are references from the new structure
        val uncheckedNewDirHashes = newDirectories.flatMap { it.directories }.toMutableList()
        val uncheckedNewFileHashes = newDirectories.flatMap { it.files }.toMutableList()

        newDirectories.forEach { it.directories.forEach { subDirHash -> parentMap[subDirHash] = it } }

        val allDeletedDirs = mutableSetOf<DirectoryMetadata>()
        val allDeletedFiles = mutableSetOf<FileMetadata>()

        processDeletedDir(
            allDeletedDirs,
            uncheckedNewDirHashes,
            uncheckedNewFileHashes,
            allDeletedFiles,
            verifyDirectoryRemovedChangeHook,
            oldRoot
        )

        // check the file list
        newFiles.forEach { file ->
            MetadataVerifier.verifyFile(file, newRoot.spaceConfig)

            file.ancestor?.let {
                metadataProvider.getFile(it)
            }

            if (file.commitId != newRoot.commitId) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", file)
            }

            val isReferenced = uncheckedNewFileHashes.removeFirst(file.hash)
            if (!isReferenced) {
                throw InvalidMetadataException("FILE_NOT_REFERENCED", file)
            }
        }


        // check the metadata
        newDirectories.subList(1, newDirectories.size).forEach { dir ->
            MetadataVerifier.verifyDirectory(dir, newRoot.spaceConfig)

            dir.ancestor?.let {
                metadataProvider.getDirectory(it)
            }

            if (dir.commitId != newRoot.commitId) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", dir)
            }

            val isReferenced = uncheckedNewDirHashes.removeFirst(dir.hash)
            if (!isReferenced) {
                throw InvalidMetadataException("DIRECTORY_NOT_REFERENCED", dir)
            }

            val parentDir = parentMap[dir.hash]!!
            verifyDirectoryAddedChangeHook(dir, parentDir)
        }

        // the objects which will be deleted from the metadata persistence
        var deletedDirs = allDeletedDirs.toList()
        var deletedFiles = allDeletedFiles.toList()

        if (!newRoot.spaceConfig.versioned) {
            if (uncheckedNewDirHashes.isNotEmpty()) {
                throw InvalidMetadataException(
                    "DIRECTORY_MISSING",
                    "Directory ${uncheckedNewDirHashes.first()} missing"
                )
            }
            if (uncheckedNewFileHashes.isNotEmpty()) {
                throw InvalidMetadataException(
                    "FILE_MISSING",
                    "File ${uncheckedNewFileHashes.first()} missing"
                )
            }
        } else {
            for (hash in uncheckedNewDirHashes) {
                val forkSrcDir = newDirectories.find { it.hash == hash }
                    ?: metadataProvider.getDirectory(hash)

                if (forkSrcDir.spaceConfig != null) {
                    throw InvalidMetadataException("SPACE_CONFIG_PRESENT", forkSrcDir)
                }
            }

            for (hash in uncheckedNewFileHashes) {
                newFiles.find { it.hash == hash } ?: metadataProvider.getFile(hash)
            }

            deletedDirs = listOf()
            deletedFiles = listOf()
        }

        return MetadataBatchUpdate(newRoot, newDirectories, newFiles, deletedDirs, deletedFiles)
    }

    private suspend fun checkForNameCollisions(
        newDirectories: List<DirectoryMetadata>,
        newFiles: List<FileMetadata>,
    ) {
        newDirectories.forEach { dir ->
            val subDirs = dir.directories.map { hash -> newDirectories.find { it.hash == hash }
                ?: metadataProvider.getDirectory(hash) }
            val subDirNames = subDirs.map { it.nameHash }

            val subFiles = dir.files.map { hash -> newFiles.find { it.hash == hash }
                ?: metadataProvider.getFile(hash) }
            val subFileNames = subFiles.map { it.nameHash }

            val namesOccurringMoreThanOnce = (subDirNames + subFileNames).groupingBy { it }.eachCount()
                .filter { it.value > 1 }

            if (namesOccurringMoreThanOnce.isNotEmpty()) {
                throw InvalidMetadataException("NAME_COLLISION", dir)
            }
        }
    }

    private fun <T> MutableList<T>.removeFirst(el: T): Boolean {
        val i = indexOf(el)
        return if (i != -1) {
            removeAt(i)
            true
        } else {
            false
        }
    }

    private suspend fun processDeletedDir(
        allDeletedDirs: MutableSet<DirectoryMetadata>,
        uncheckedNewDirHashes: MutableList<String>,
        uncheckedNewFileHashes: MutableList<String>,
        allDeletedFiles: MutableSet<FileMetadata>,
        verifyDirectoryRemovedChangeHook: (DirectoryMetadata, DirectoryMetadata) -> Unit,
        oldDir: DirectoryMetadata
    ) {
        allDeletedDirs.add(oldDir)
        val deletedDirs = (oldDir.directories - uncheckedNewDirHashes).map { metadataProvider.getDirectory(it) }
        val deletedFiles = (oldDir.files - uncheckedNewFileHashes).map { metadataProvider.getFile(it) }

        oldDir.directories.forEach { uncheckedNewDirHashes.removeFirst(it) }
        oldDir.files.forEach { uncheckedNewFileHashes.removeFirst(it) }
        allDeletedFiles.addAll(deletedFiles)

        for (dir in deletedDirs) {
            verifyDirectoryRemovedChangeHook(dir, oldDir)
            processDeletedDir(
                allDeletedDirs,
                uncheckedNewDirHashes,
                uncheckedNewFileHashes,
                allDeletedFiles,
                verifyDirectoryRemovedChangeHook,
                dir
            )
        }
    }
}
