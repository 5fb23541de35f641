package quarivia.sync.syncconnection

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import kotlin.math.min
import org.slf4j.LoggerFactory
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.storage.differ.StorageDiffer
import quarivia.storage.differ.StorageFileChange
import quarivia.sync.SyncEngine
import quarivia.sync.SyncEngine.LocalChange
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent
import quarivia.sync.filestate.FileStateStore
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.io.SpaceTransactionFileOps
import quarivia.sync.localwatch.FileChangeType

/**
 * Sync operations that [SyncEngine] performs with a [SyncConnection] and its space transaction [tx].
 *
 * [eventHandler] is an optional handler for synchronization events
 */
class SyncConnectionOperations(
  private val clientName: String,
  private val eventHandler: (event: SyncEngineEvent) -> Unit = IgnoreOperationEvent,
  private val fileStateStore: FileStateStore,
  private val syncConnection: SyncConnection,
  /**
   * Current space transaction
   */
  val tx: SpaceTransaction,
  private val emitChange: (change: LocalChange) -> Unit
) {
  private val log = LoggerFactory.getLogger(javaClass)

  private val conflictDateFormatter = createLocalDateFormatter()

  /**
   * Formats as "yyyy-MM-dd HH.mm"
   */
  private fun createLocalDateFormatter() = DateTimeFormatterBuilder()
    .append(DateTimeFormatter.ISO_LOCAL_DATE)
    .appendLiteral(' ')
    .appendValue(ChronoField.HOUR_OF_DAY, 2)
    .appendLiteral('.')
    .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
    .toFormatter()

  private val prefix = if (syncConnection.spaceDir == "") "" else "${syncConnection.spaceDir}/"

  /**
   * @return directory of the space pointed by [SyncConnection.spaceDir]
   */
  suspend fun getBaseDirectory(): DirectoryMetadata {
    return tx.findDirectoryByPath(syncConnection.spaceDir)
  }

  suspend fun findFileByPathOrNull(path: String): FileMetadata? {
    return tx.findFileByPathOrNull(prefix + path)
  }

  /**
   * Compares two directory versions and returns the list of file changes that turned version [fromDirHash]
   * into [toDirHash]
   */
  suspend fun getFileChanges(fromDirHash: String, toDirHash: String): Sequence<StorageFileChange> {
    val fromDir = tx.getDirectory(fromDirHash)
    val toDir = tx.getDirectory(toDirHash)

    return StorageDiffer().computeDiff(tx, fromDir, toDir)
  }

  /**
   * See the documentation on [SpaceTransactionFileOps.uploadFile]
   *
   * Uploads a file located in [path] in [SyncConnection.localDir]
   */
  suspend fun uploadFile(path: String) {
    val localPath = syncConnection.localDir.resolve(path)
    eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_START, path))

    try {
      val spacePath = "$prefix$path"

      log.info("Uploading '$path'")
      val uploadResult = with(SpaceTransactionFileOps) { tx.uploadFile(localPath, spacePath) }

      fileStateStore.insertOrUpdate(path, uploadResult.fileMetadata.hash,
        uploadResult.fileMetadata.contentHash, uploadResult.fileAttributes)

      // If the local file is gone by now, report its deletion as a local change
      if (Files.notExists(localPath)) {
        emitChange(LocalChange(path, FileChangeType.DELETE))
      }

      log.info("Upload completed")
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_DONE, path))
    } catch (e: NoSuchFileException) {
      // The file doesn't exist on disk anymore, so the upload is skipped
      log.warn("Upload failed. File is gone", e)

      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_FAILED, path))
    } catch (e: ConcurrentSpaceModificationException) {
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_FAILED, path))
      throw e
    }
  }

  /**
   * Uploads a deletion of file at the given [path]
   */
  suspend fun uploadFileDeletion(path: String) {
    eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_START, path))

    try {
      val spacePath = "$prefix$path"

      log.info("Uploading deletion of '$path'")
      tx.deleteFile(spacePath)
      fileStateStore.delete(path)

      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_DONE, path))
    } catch (e: ConcurrentSpaceModificationException) {
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_FAILED, path))
      throw e
    }
  }

  /**
   * Downloads incoming file metadata of a remotely modified path, or applies deletion if
   * incoming file metadata is null
   */
  suspend fun downloadFile(path: String) {
    val localPath = syncConnection.localDir.resolve(path)
    val spacePath = "$prefix$path"

    eventHandler(SyncEngineEvent(SyncEngineAction.DOWNLOAD_START, path))

    log.info("Downloading '$path'")
    val fileMetadata = with(SpaceTransactionFileOps) { tx.downloadFile(spacePath, localPath) { _, existingFileContentHash ->
      // If file exists, see if anything is locally modified
      val fileState = fileStateStore.find(path)
      val localModification = existingFileContentHash != fileState?.contentHash

      if (localModification) {
        // Create a backup of local modification
        backupLocalFile(path)
      }
    } }

    if (fileMetadata != null) {
      // Update file state to the one came from remote
      val fileSummary = PlatformFileManager.getInstance().readFileSummary(localPath)
      fileStateStore.insertOrUpdate(path, fileMetadata.hash, fileMetadata.contentHash, fileSummary)
    } else {
      // If fileMetadata is null, it means that a remote deletion is being applied locally
      log.info("Applying deletion to '$path'")

      val fileSummary = PlatformFileManager.getInstance().readFileSummaryOrNull(localPath)
      if (fileSummary != null) {
        if (fileSummary.writable == false) {
          PlatformFileManager.getInstance().setFileWritable(localPath, true)
        }
        Files.deleteIfExists(localPath)
        deleteDirIfEmpty(localPath.parent)
      }

      fileStateStore.delete(path)
    }

    log.info("Download completed")
    eventHandler(SyncEngineEvent(SyncEngineAction.DOWNLOAD_DONE, path))
  }

  /**
   * Moves a remote file from [sourcePath] to [destinationPath] and records the state of the
   * local file at [destinationPath]
   */
  suspend fun remoteMoveFile(sourcePath: String, destinationPath: String) {
    val fileSummary = PlatformFileManager.getInstance().readFileSummary(syncConnection.localDir.resolve(destinationPath))

    // Move the remote file
    val newDestinationFile = tx.moveFile("$prefix$sourcePath", "$prefix$destinationPath")

    // Update file state
    fileStateStore.delete(sourcePath)
    fileStateStore.insertOrUpdate(destinationPath, newDestinationFile.hash, newDestinationFile.contentHash,
      fileSummary)

    // Just like in [uploadFile], report the deletion if the local destination file is gone
    if (Files.notExists(syncConnection.localDir.resolve(destinationPath))) {
      emitChange(LocalChange(destinationPath, FileChangeType.DELETE))
    }
  }

  val spaceConfig: SpaceConfig
    get() = tx.spaceConfig

  /**
   * Keeps removing directories on the [path] parents recursively so long
   * as the directories are in the local directory and empty
   */
  private fun deleteDirIfEmpty(path: Path) {
    if (path != syncConnection.localDir && Files.list(path).use { it.count() } == 0L) {
      Files.delete(path)
      deleteDirIfEmpty(path.parent)
    }
  }

  private fun backupLocalFile(path: String) {
    log.info("Creating a backup of locally modified file '$path' due to incoming remote changes")
    val srcPath = syncConnection.localDir.resolve(path)
    val srcFilename = srcPath.fileName.toString()
    val srcFilenameDot = srcFilename.lastIndexOf(".")
    val backupText = " (backup from $clientName ${conflictDateFormatter.format(LocalDateTime.now())})"
    val maxFilenameLength = 255

    // Preserve the extension if present
    val dstFilename = if (srcFilenameDot != -1) {
      val ending = backupText + srcFilename.substring(srcFilenameDot)
      val availableLength = maxFilenameLength - ending.length

      srcFilename.substring(0, min(srcFilenameDot, availableLength)) + ending
    } else {
      val availableLength = maxFilenameLength - backupText.length
      srcFilename.substring(0, min(srcFilename.length, availableLength)) + backupText
    }

    val dstPath = srcPath.parent.resolve(dstFilename)

    Files.move(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING)
  }
}
