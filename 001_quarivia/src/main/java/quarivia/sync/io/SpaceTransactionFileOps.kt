package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectory
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.moveTo
import kotlin.io.path.notExists
import kotlin.random.Random
import org.slf4j.LoggerFactory
import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata
import quarivia.ocas.JvmContentHashGenerator
import quarivia.util.TempFile
import quarivia.util.toByteArrayFlow
import quarivia.util.writeToFile

object SpaceTransactionFileOps {

    private val log = LoggerFactory.getLogger(SpaceTransactionFileOps::class.java)
    private val fileManager = PlatformFileManager.getInstance()

    /**
     * A common temp directory; used for download operations.
     */
    private val tempDir = Files.createTempDirectory("quarivia")

    data class UploadResult(
        val fileMetadata: FileMetadata,
        val fileAttributes: FileAttributes,
    )

    /**
     * Uploads [localPath] to [spacePath] in this space transaction.
     */
    suspend fun SpaceTransaction.uploadFile(localPath: Path, spacePath: String): UploadResult {
        val backend = spaceContentBackend
        log.debug("Uploading file '$localPath' to '$spacePath' (space $spaceId)")

        val salt = rootDirectory.spaceConfig!!.salt

        // a summary without the content hash; the hash and size are taken from the temp copy below
        val fileAttributes = fileManager.readFileSummary(localPath)

        return TempFile.withTempFileAsync { uploadPath ->
            Files.copy(localPath, uploadPath, StandardCopyOption.REPLACE_EXISTING)

            val fileInfo = FileInformation(
                contentHash = JvmContentHashGenerator.computeFileHash(uploadPath, salt),
                attributes = fileAttributes.copy(
                    size = Files.size(uploadPath),
                ),
            )

            val fileMetadata = putFile(
                path = FilePath(spacePath),
                fileInfo = fileInfo,
                {
                    val chunkSize = backend.defaultChunkSize
                    Files.newInputStream(uploadPath).toByteArrayFlow(chunkSize)
                },
                { },
            )

            UploadResult(fileMetadata, fileInfo.attributes)
        }
    }

    /**
     * Downloads the given file [spacePath] from this space transaction to [localPath].
     *
     * The file's owner and permissions are applied to the local file.
     * Returns null if [spacePath] doesn't exist in the space.
     */
    suspend fun SpaceTransaction.downloadFile(
        spacePath: String,
        localPath: Path,
        handleExistingFile: (downloadPath: Path, existingHash: String) -> Unit,
    ): FileMetadata? {
        val fileMetadata = findFileByPathOrNull(spacePath) ?: return null

        val salt = rootDirectory.spaceConfig!!.salt

        val localContentHash =
            localPath.takeIf { it.exists() }?.let { JvmContentHashGenerator.computeFileHash(it, salt) }

        if (localContentHash == fileMetadata.contentHash) {
            log.debug("Local file is already up to date - no download needed")
        } else {
            log.debug("Downloading file '$spacePath' (space $spaceId to $localPath")
            val downloadPath = tempDir.resolve("download-${Random.nextLong()}")
            val download = spaceContentBackend.downloadContent(
                spaceId,
                fileMetadata,
            ) ?: error("Content of file ${fileMetadata.hash} not found in space $spaceId")

            try {
                download.writeToFile(downloadPath)

                // Since the files may have missing parent directories, we create them as needed. While doing so,
                // we apply the parent's ownership to the new directories.
                localPath.parent.fold(localPath.root) { parent, element ->
                    val fullParent = parent.resolve(element)
                    if (fullParent.notExists()) {
                        fullParent.createDirectory()
                        fileManager.applyParentOwner(fullParent)
                    }
                    fullParent
                }

                // An existing local file differs from the downloaded version; let the caller handle it.
                if (localContentHash != null) {
                    handleExistingFile(downloadPath, localContentHash)
                }

                downloadPath.moveTo(localPath, overwrite = true)
            } finally {
                // left over only when a step above failed
                downloadPath.deleteIfExists()
            }
        }

        log.debug("Applying owner and permissions")
        fileManager.applyParentOwner(localPath)

        // set executable / writeable if needed
        val localSummary = fileManager.readFileSummary(localPath)
        if (
            fileMetadata.executable != null
            && localSummary.executable != null
            && fileMetadata.executable != localSummary.executable
        ) {
            fileManager.setFileExecutable(localPath, fileMetadata.executable)
        }

        if (
            fileMetadata.writable != null
            && localSummary.writable != null
            && fileMetadata.writable != localSummary.writable
        ) {
            fileManager.setFileWritable(localPath, fileMetadata.writable)
        }

        return fileMetadata
    }
}
