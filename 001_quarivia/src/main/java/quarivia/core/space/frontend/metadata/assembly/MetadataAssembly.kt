/*
 * Buffers new directory and file metadata on top of a base provider so that several directory
 * edits can be stacked and later written out as one commit. updateDirectory rebuilds the chain of
 * directories from an edited directory up to the root and appends each new node to newDirs, so the
 * last entry is always the newest root. Lookups check these buffers before falling back to the
 * base provider. Each update that produces directories raises the commit id stamped on later
 * nodes. flush rebases the newest root onto the last flushed root, verifies it, empties the
 * buffers and makes the result the new base.
 */
package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.finder.MetadataFinder
import quarivia.core.space.frontend.metadata.rebase.RebaseService
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.millisNowUtc
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.error.InvalidArgumentException

class MetadataAssembly(
    /**
     * Provides the base of the assembly buffer
     */
    private val baseMetadataProvider: MetadataProvider,

    /**
     * Directory metadata to branch off from
     */
    private val initialBaseDirectory: DirectoryMetadata,
) : MetadataProvider {
    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.MetadataAssembly")

    /**
     * Root of the last flushed commit; flush rebases against its commit id.
     */
    private var flushedBaseDir = initialBaseDirectory
    /**
     * Commit id stamped on new directories; it stays one above the flushed base until an update
     * produces directories.
     */
    private var currentCommitId = initialBaseDirectory.commitId + 1

    private val newDirs = mutableListOf<DirectoryMetadata>()
    private val newFiles = mutableListOf<FileMetadata>()

    override val spaceId = baseMetadataProvider.spaceId

    suspend fun updateDirectory(
        path: DirectoryPath,
        deleteEmptyDirectories: Boolean = false,
        date: Long = millisNowUtc(),
        updater: suspend (DirectoryMetadata, (FileMetadata) -> Boolean) -> DirectoryMetadata
    ) {
        val dirs = mutableListOf<DirectoryMetadata>()
        // Drop the trailing path segment
        val dirPathParts = "/$path".split("/").let { it.subList(0, it.size - 1) }
        // May be shorter than dirPathParts when a directory along the path does not exist yet;
        // missing levels read as null and are built empty.
        val oldDirChainForPath = getDirectoriesForPath(dirPathParts)

        // Walks from the target directory up to the root so each parent can swap its old child's
        // hash for the child just built. For parts [root, a, b], b is built first, then a with b's
        // new hash, then the root.
        for (i in dirPathParts.indices.reversed()) {
            val isLastDir = i == dirPathParts.size - 1
            val dirName = dirPathParts[i]
            val oldDir = oldDirChainForPath.getOrNull(i)
            if (isLastDir) {
                val filePath = path.toLegacyPath()
                // The file lookup uses a finder rooted at the current root and is skipped when the
                // legacy path is empty.
                if (filePath.isNotEmpty()) {
                    val file = finder().findFileByPathOrNull(filePath)
                    if (file != null) throw FailedPreconditionException(
                        message = "File with same name '${dirName}' already exists"
                    )
                }
            }
            val directories = mutableListOf<String>()
            if (oldDir != null) {
                directories += oldDir.directories
            }

            if (!isLastDir) {
                val oldChild = oldDirChainForPath.getOrNull(i + 1)
                if (oldChild != null) {
                    directories -= oldChild.hash
                }
                // Null when the child was skipped as empty, so the parent only loses the old link.
                val newChild = dirs.lastOrNull()
                if (newChild != null) {
                    directories += newChild.hash
                }
            }

            // Copies the old node's files and owner. The key comes from the current root, and the
            // ancestor link to the old hash is kept only for versioned spaces.
            var newDir = DirectoryMetadata(
                salt = spaceConfig.salt,
                date = date,
                directories = directories,
                files = oldDir?.files ?: emptyList(),
                keyId = currentBaseDir.keyId,
                name = dirName,
                owner = oldDir?.owner,
                ancestor = if (spaceConfig.versioned) oldDir?.hash else null,
                spaceConfig = oldDir?.spaceConfig,
                commitId = this.commitId,
            )

            if (isLastDir) {
                newDir = updater(
                    newDir,
                    AddFileToAssembly(this)
                )

                // Names are resolved through this assembly, so children added by the updater are
                // found in the buffers before the base provider is asked.
                val dirNames = newDir.directories.map { getDirectory(it).name }
                val fileNames = newDir.files.map { getFile(it).name }
                val names = dirNames + fileNames
                if (names.size != names.distinct().size) throw FailedPreconditionException(
                    "Sub directories and files must have unique names"
                )
            }

            // Empty non-root directories are left out. Their parent then gets no new link, so
            // emptiness can cascade upward, but the root (i == 0) is always kept.
            if (deleteEmptyDirectories && i > 0 && newDir.directories.isEmpty() && newDir.files.isEmpty()) {
                continue
            }
            dirs += newDir
        }
        if (dirs.isNotEmpty()) {
            // dirs runs from the deepest directory to the root, so the root is appended last and
            // becomes currentBaseDir.
            dirs.forEachIndexed { i, dir ->
                addDirectory(
                    dir,
                    isRootDir = i == dirs.size - 1
                )
            }
            currentCommitId++
        }
    }

    suspend fun flush(): Commit {
        log.debug("Flushing assembled metadata")
        val commit = RebaseService(this).rebase(
            currentRootDir = currentBaseDir,
            baseCommitId = flushedBaseDir.commitId,
        ).newCommit

        // Verification runs before the buffers are cleared, so a failure leaves the pending
        // metadata in place.
        commit.verify(flushedBaseDir)

        newDirs.clear()
        newFiles.clear()

        flushedBaseDir = commit.rootDirectory
        currentCommitId = commit.commitId + 1
        return commit
    }

    private fun addDirectory(directoryMetadata: DirectoryMetadata, isRootDir: Boolean = false): Boolean {
        validateDirectoryName(directoryMetadata, isRootDir)
        return newDirs.add(directoryMetadata)
    }

    internal fun addFile(file: FileMetadata) = run {
        MetadataVerifier.validatePathName(file.name)
        newFiles.add(file)
    }

    val commitId get() = currentCommitId

    /**
     * Newest buffered root, or the flushed root when nothing is pending.
     */
    val currentBaseDir: DirectoryMetadata
        get() = newDirs.lastOrNull() ?: flushedBaseDir

    /**
     * Buffered entries win over the base provider; the search is linear over the pending list.
     */
    override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
        return newDirs.firstOrNull { it.hash == hash }
                ?: baseMetadataProvider.getDirectoryOrNull(hash)
    }

    override suspend fun getFileOrNull(hash: String): FileMetadata? {
        return newFiles.firstOrNull { it.hash == hash }
                ?: baseMetadataProvider.getFileOrNull(hash)
    }

    /**
     * Throws if the initial base directory carries no space config.
     */
    val spaceConfig: SpaceConfig
        get() = initialBaseDirectory.spaceConfig!!

    fun finder(): MetadataFinder {
        return MetadataFinder(this, currentBaseDir)
    }

    /**
     * Follows names down from the current root and returns the prefix found so far as soon as a
     * name has no matching subdirectory.
     */
    private suspend fun getDirectoriesForPath(dirPathParts: List<String>): List<DirectoryMetadata> {
        val dirs = mutableListOf<DirectoryMetadata>()

        dirPathParts.forEachIndexed { i, dirName ->
            if (i == 0) {
                dirs += currentBaseDir
            } else {
                val dir = dirs.last().directories
                    .map { getDirectory(it) }
                    .find { it.name == dirName }
                    ?: return dirs
                dirs += dir
            }
        }

        return dirs
    }

    private fun validateDirectoryName(dir: DirectoryMetadata, isRootDir: Boolean) {
        // The root must have the empty name; every other directory name goes through the
        // verifier's path-name check.
        if (isRootDir) {
            if (dir.name != "") throw InvalidArgumentException("Root directory name must be the empty string")
        } else {
            MetadataVerifier.validatePathName(dir.name)
        }
    }

}
