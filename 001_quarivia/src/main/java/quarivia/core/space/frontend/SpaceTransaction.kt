/*
 * Wraps one space's metadata in an editable workspace (a MetadataAssembly) and sends the edits to
 * the server as one metadata request. init must run first: it loads the root directory from the
 * cache, builds a metadata provider over it, and creates the assembly that all lookups and edit
 * actions go through. Edits either run a step object inside a named coroutine context or execute
 * an action on the assembly; for delete, copy and move of files and directories, commit is called
 * right away when autoCommit is set. commit flushes the assembly, sends the changed directories
 * and files along with the root hash this transaction started from, then switches to the new root,
 * starts a fresh assembly and updates the cache. When content is given for a file, it is uploaded
 * to the content backend before the file's metadata is written.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

import quarivia.hashGenerator
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.metadata.assembly.actions.CopyDirectoryAction
import quarivia.core.space.frontend.metadata.assembly.actions.CopyFileAction
import quarivia.core.space.frontend.metadata.assembly.actions.DeleteFileAction
import quarivia.core.space.frontend.metadata.assembly.actions.MoveDirectoryAction
import quarivia.core.space.frontend.metadata.assembly.actions.MoveFileAction
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.frontend.path.Path
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.millisNowUtc

/**
 * A transaction to make changes to a QuariVia space.
 * Take care that changes are committed via [SpaceTransaction.commit] to persist them in the QuariVia Server.
 */
class SpaceTransaction(
    val space: Space,
    internal val autoCommit: Boolean,
    private val metadataCache: MetadataCache,
    private val putMetadata: suspend (PutMetadataRequest) -> PutMetadataResponse,
    val spaceContentBackend: SpaceContentBackend
) {

    private val log = PicologLogger.create(javaClass.name)

    val spaceId = space.id
    /**
     * Read on every delete or move call and passed to its action, so changing it affects only
     * later calls.
     */
    var deleteEmptyDirectories = true

    /**
     * Accessing rootDirectory, spaceConfig or commit before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentRootDirectory: DirectoryMetadata
    private lateinit var metadataProvider: MetadataProvider

    /**
     * Workspace of the MetadataAssembly
     */
    lateinit var assembly: MetadataAssembly

    suspend fun init() {
        log.debug("Initializing space transaction (space: $spaceId)")

        //get the root directory of the space
        currentRootDirectory = metadataCache.getDirectory(spaceId, space.rootDirectoryHash)
        // commit reuses this provider each time it rebuilds the assembly.
        metadataProvider = metadataCache.createSpaceMetadataProvider(spaceId, currentRootDirectory)

        this.assembly = MetadataAssembly(metadataProvider, currentRootDirectory)
    }

    /**
     * Returns the Space-specific configurations that we have stored in the root directory
     */
    val spaceConfig: SpaceConfig get() = currentRootDirectory.spaceConfig!!

    /**
     * Get a [MetadataProvider] to fetch metadata of the current space
     */
    fun getMetadataProvider(): MetadataProvider {
        // Returns the assembly instead of the cached provider, so callers read through the
        // workspace.
        return assembly
    }

    suspend fun getDirectory(hash: String): DirectoryMetadata {
        return assembly.getDirectory(hash)
    }

    suspend fun getFile(hash: String): FileMetadata {
        return assembly.getFile(hash)
    }

    suspend fun findDirectoryByPathOrNull(path: String): DirectoryMetadata? {
        // String paths go through DirectoryPath.legacy here, while the file lookup below passes
        // the raw string to the finder.
        return assembly.finder().findDirectoryByPathOrNull(DirectoryPath.legacy(path))
    }

    /**
     * @throws IllegalArgumentException if directory was not found
     */
    suspend fun findDirectoryByPath(path: String): DirectoryMetadata {
        return findDirectoryByPathOrNull(path) ?: throw IllegalArgumentException("Directory '$path' not found")
    }

    suspend fun findFileByPathOrNull(path: String): FileMetadata? {
        return assembly.finder().findFileByPathOrNull(path)
    }

    /**
     * @throws IllegalArgumentException if file was not found
     */
    suspend fun findFileByPath(path: String): FileMetadata {
        return findFileByPathOrNull(path) ?: throw IllegalArgumentException("File $path not found")
    }

    val rootDirectory: DirectoryMetadata get() = currentRootDirectory

    /**
     * Creates directories on the fly based on the given path if not already existent
     */
    suspend fun putDirectory(path: String, owner: Int? = null): DirectoryMetadata {
        return putDirectory(DirectoryPath.legacy(path), owner)

    }

    /**
     * Creates directories on the fly based on the given path if not already existent
     */
    suspend fun putDirectory(path: DirectoryPath, owner: Int? = null): DirectoryMetadata {
        // The step object is the block that withContext runs, under a coroutine name that
        // identifies it in debug output.
        return withContext(CoroutineName("tx-putDirectory"), PutDirectoryStep(path, owner, this))
    }

    suspend fun deleteDirectory(path: String) {
        deleteDirectory(DirectoryPath.legacy(path))
    }

    suspend fun deleteDirectory(path: DirectoryPath) {
        withContext(CoroutineName("tx-deleteDirectory"), DeleteDirectoryStep(path, this))
    }

    suspend fun putFile(filePath: String, content: String): FileMetadata {
        // The size is taken from the UTF-8 bytes and not from the character count, so "héllo"
        // records 6, not 5; the hash is computed on the string itself.
        val rawContent = content.encodeToByteArray()
        val fileInfo = FileInformation(
            hashGenerator.computeHash(content),
            FileAttributes(millisNowUtc(), rawContent.size.toLong(), null, null)
        )

        return putFile(
            FilePath(filePath), fileInfo, SingleChunkContent(rawContent), IgnoreProgress
        )
    }

    suspend fun putFile(
        path: FilePath, fileInfo: FileInformation, loadContent: suspend () -> Flow<ByteArray>, progressCallback: (Double) -> Unit
    ): FileMetadata {
        // upload content before putting file metadata
        val keyId = rootDirectory.keyId
        // Content is looked up by space, the root's key id and the content hash. When it is
        // already present, loadContent is never called and progressCallback gets no updates.
        val contentAlreadyUploaded = spaceContentBackend.isContentUploaded(spaceId, keyId, fileInfo.contentHash)
        if (contentAlreadyUploaded) {
            log.debug("File content is already uploaded")
        } else {
            spaceContentBackend.uploadContent(spaceId, keyId, fileInfo.contentHash, loadContent(), progressCallback)
        }

        // Metadata is written only after uploadContent has returned; if the upload throws, no
        // metadata is written.
        return putFile(path, fileInfo) //if error occurs here, we already uploaded the file but do not store the metadata...
    }

    suspend fun putFile(path: FilePath, fileInfo: FileInformation): FileMetadata {
        return withContext(CoroutineName("tx-putFile"), PutFileStep(path, fileInfo, this))
    }

    suspend fun deleteFile(path: String) {
        deleteFile(FilePath(path))
    }

    suspend fun deleteFile(path: FilePath) {
        // The whole delete runs under a named coroutine context, so the early return below leaves
        // only this block.
        withContext(CoroutineName("tx-deleteFile")) {
            val finder = assembly.finder()
            // nothing to delete if the file does not exist
            finder.findFileByPathOrNull(path) ?: run {
                // A missing file is not an error: nothing is executed and nothing is committed.
                return@withContext
            }

            DeleteFileAction(path = path, deleteEmptyDirectories = deleteEmptyDirectories).execute(assembly)

            if (autoCommit) {
                commit()
            }
        }
    }


    suspend fun copyDirectory(sourcePath: String, destinationPath: String) {
        copyDirectory(DirectoryPath.legacy(sourcePath), DirectoryPath.legacy(destinationPath))
    }

    suspend fun copyDirectory(sourcePath: DirectoryPath, destinationPath: DirectoryPath) {
        // If the action throws, commit is not reached, so no partial change is sent even with
        // autoCommit on.
        CopyDirectoryAction(sourcePath, destinationPath).execute(assembly)

        if (autoCommit) {
            commit()
        }
    }

    suspend fun copyFile(sourcePath: String, destinationPath: String) {
        copyFile(FilePath(sourcePath), FilePath(destinationPath))
    }

    suspend fun copyFile(sourcePath: FilePath, destinationPath: FilePath) {
        CopyFileAction(sourcePath, destinationPath).execute(assembly)

        if (autoCommit) {
            commit()
        }
    }

    suspend fun moveDirectory(sourcePath: String, destinationPath: String) {
        moveDirectory(DirectoryPath.legacy(sourcePath), DirectoryPath.legacy(destinationPath))
    }

    suspend fun moveDirectory(sourcePath: DirectoryPath, destinationPath: DirectoryPath) {
        MoveDirectoryAction(sourcePath, destinationPath, deleteEmptyDirectories).execute(assembly)

        if (autoCommit) {
            commit()
        }
    }

    suspend fun moveFile(sourcePath: String, destinationPath: String, allowReplaceExisting: Boolean = false): FileMetadata {
        moveFile(
            sourcePath = FilePath(sourcePath),
            destinationPath = FilePath(destinationPath),
            allowReplaceExisting = allowReplaceExisting,
        )

        // The lookup runs against the current assembly; after an auto-commit, that is the fresh
        // assembly built on the new root.
        return assembly.finder().findFileByPath(destinationPath)
    }

    suspend fun moveFile(sourcePath: FilePath, destinationPath: FilePath, allowReplaceExisting: Boolean = false) {
        MoveFileAction(sourcePath, destinationPath, allowReplaceExisting, deleteEmptyDirectories).execute(assembly)
        if (autoCommit) {
            commit()
        }
    }


    /**
     * Move either a [FilePath] or a [DirectoryPath] into the given directory
     *
     * @param destinationParentDir the directory where 'source' will be moved into
     */
    suspend fun moveIntoFolder(sourcePath: Path, destinationParentDir: DirectoryPath) {
        log.debug("Moving '$sourcePath' into folder '$destinationParentDir'")

        if (sourcePath is DirectoryPath) {
            // The destination is built by plain string concatenation, so it depends on how the
            // parent renders: a parent shown as "docs/" and name "a" give "docs/a/".
            val destinationPath = DirectoryPath(destinationParentDir.toString() + sourcePath.name + "/")
            moveDirectory(sourcePath, destinationPath)

        } else if (sourcePath is FilePath) {
            val destinationPath = FilePath(destinationParentDir.toString() + sourcePath.name)
            moveFile(sourcePath = sourcePath, destinationPath = destinationPath)
        }
    }


    /**
     * Copy either a [FilePath] or a [DirectoryPath] into the given folder
     *
     * @param destinationParentDirPath the absolute path of the folder where 'source' will be copied into
     */
    suspend fun copyIntoFolder(
        sourceKey: String, destinationParentDirPath: String, createWithCopyInNameIfExisting: Boolean
    ) {
        log.debug("Copying '$sourceKey' into folder '$destinationParentDirPath'")

        // A trailing slash is what marks the source key as a directory.
        val isDirectory = sourceKey.endsWith("/")

        if (isDirectory) {
            // "a/b/" splits into ["a", "b", ""]; dropping the empty last part leaves "b" as the
            // name.
            val directoryName = sourceKey.split("/").dropLast(1).last()
            // The parent is joined with "/", so it is expected without a trailing slash; an empty
            // parent places the copy at the top level.
            var destinationPath = if (destinationParentDirPath.isNotEmpty()) {
                "$destinationParentDirPath/$directoryName"
            } else {
                directoryName
            }

            if (createWithCopyInNameIfExisting) {
                // The suffix is appended until a free name is found: "b", then "b_copy", then
                // "b_copy_copy".
                while (findDirectoryByPathOrNull(destinationPath) != null) {
                    destinationPath += "_copy"
                }
            }

            copyDirectory(sourceKey, destinationPath)
        } else {
            // The file name is everything after the last slash, or the whole key if it has none.
            val fileName = sourceKey.split("/").last()
            var destinationPath = if (destinationParentDirPath.isNotEmpty()) {
                "$destinationParentDirPath/$fileName"
            } else {
                fileName
            }

            if (createWithCopyInNameIfExisting) {
                while (findFileByPathOrNull(destinationPath) != null) {
                    // "x/report.pdf" becomes "x/report_copy.pdf", then "x/report_copy_copy.pdf",
                    // until no file exists at that path.
                    destinationPath = addCopyToFileName(destinationPath)
                }
            }

            copyFile(sourceKey, destinationPath)

        }
    }

    /**
     * Add _copy to the filename of a given path
     */
    private fun addCopyToFileName(destinationPath: String): String {
        // names without a file type just get the suffix appended
        if (!destinationPath.substringAfterLast("/").contains(".")) {
            return "${destinationPath}_copy"
        }
        // Only the last dot counts as the extension: "a.tar.gz" becomes "a.tar_copy.gz".
        val fileType = destinationPath.substringAfterLast(".")
        val pathWithoutType = destinationPath.substringBeforeLast(".")

        return "${pathWithoutType}_copy.${fileType}"
    }

    /**
     * Persists the current metadata changes on the QuariVia Server.
     */
    suspend fun commit() {
        // flush returns the directories and files changed in the workspace since it was created.
        val commit = assembly.flush()

        // The expected root hash is the root this transaction built on, which lets the server see
        // that the space changed underneath it and reject the request.
        val request = PutMetadataRequest(
            spaceId = spaceId,
            expectedRootDirectoryHash = currentRootDirectory.hash,
            directories = commit.directories,
            files = commit.files,
        )
        try {
            log.trace("request: $request")
            // If putMetadata throws, none of the lines below run, so the root and the cache keep
            // their previous values.
            val response = putMetadata(request)

            //the first directory should be the root dir
            currentRootDirectory = request.directories.first()

            //reset workspace to start all over again
            assembly = MetadataAssembly(metadataProvider, currentRootDirectory)

            //store in the cache
            metadataCache.storeMetadata(spaceId, commit.directories, commit.files)

            // Records the space object returned by the server, so later reads from the cache see
            // it.
            metadataCache.setLastFetchedSpace(response.space)

            log.debug("Committed changes successfully (new root: ${currentRootDirectory.hash}, commitId: ${currentRootDirectory.commitId})")
        } catch (e: ConcurrentSpaceModificationException) {
            // passed on unchanged to the caller
            throw e
        }
    }


}
