/*
 * Keeps a local directory and a directory in a remote space in step, running the sync passes on a
 * dedicated thread. A LocalWatch puts file changes into the localChanges queue and wakes the loop
 * through requestSync. Each pass first pulls remote changes: every file when no sync position is
 * stored, otherwise only the changes between the stored hashes. It then uploads the queued local
 * changes one path at a time, detecting moves and conflicts, and finally records the remote base
 * directory hash as the new position. Per-file records in fileStateStore decide whether a download
 * or an upload would overwrite a user's edit. setEnabled starts and stops the watcher and the
 * thread.
 */
package quarivia.sync

import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.time.Instant
import java.util.concurrent.BlockingDeque
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import quarivia.client.util.ClientInitUtil
import quarivia.context.Database
import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.SpaceLimits
import quarivia.core.util.error.UnavailableException
import quarivia.core.util.millisNowUtc
import quarivia.ocas.JvmContentHashGenerator
import quarivia.storage.differ.StorageFileChange
import quarivia.sync.conflict.ConflictReason
import quarivia.sync.conflict.ConflictResolution
import quarivia.sync.conflict.ConflictResolver
import quarivia.sync.conflict.SimpleConflictResolver
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.filter.PathFilterEngine
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.localwatch.FileChangeType
import quarivia.sync.localwatch.LocalWatch
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionEntity
import quarivia.sync.syncconnection.SyncConnectionOperations

/**
 * Holds at most one watcher and one sync thread at a time; the connection entity is read from the
 * database once, and its sync position fields steer every pass.
 */
class SyncEngine(
    val db: Database,
    val eventHandler: (SyncEngineEvent) -> Unit = IgnoreSyncEngineEvent,
    val spaceFrontendService: SpaceFrontendService,
    private val syncConnection: SyncConnection,
    val limits: SpaceLimits
) {
    private val log = LoggerFactory.getLogger(javaClass)
    private val clientName = ClientInitUtil.getHostname()

    private val pathFilter =  PathFilterEngine(syncConnection.selectionRules)

    private var localWatch: LocalWatch? = null
    /**
     * Filled by the watcher callback and drained by the sync thread; several changes per path can
     * be queued in arrival order, and a pass keeps going until the queue is empty.
     */
    private val localChanges: BlockingDeque<LocalChange> = LinkedBlockingDeque<LocalChange>()
    private val spaceChangeLock = ReentrantLock()
    private val spaceChangeMonitor: Condition = spaceChangeLock.newCondition()

    private var syncThread: Thread? = null
    /**
     * Set by requestSync and cleared just before each pass, so a request that arrives during a
     * pass makes the loop skip its wait and run again at once.
     */
    private val pendingSync = AtomicBoolean(false)
    private val state = AtomicReference(SyncEngineState.IDLE)

    val fileStateStore = RdsFileStateStore(db, syncConnection.id)

    private val conflictResolver: ConflictResolver = SimpleConflictResolver(ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL)

    /**
     * Loaded once; its syncFrom, syncTo and syncIndex are read on every pass so that a pass can
     * resume where the last one stopped.
     */
    internal val syncConnectionEntity: SyncConnectionEntity = db.transaction { SyncConnectionEntity[syncConnection.id] }

    /**
     * Synchronized so that concurrent calls cannot start two threads; a call that asks for the
     * current state does nothing.
     */
    @Synchronized
    fun setEnabled(enabled: Boolean) {
        if (enabled == isEnabled()) {
            return
        }

        if (enabled && !isEnabled()) {
            start()
        }

        if (!enabled && isEnabled()) {
            stop()
        }
    }

    /**
     * Precondition: no sync thread exists. Changes queued by an earlier run are cleared before the
     * new watcher starts reporting.
     */
    private fun start() {
        log.info("Starting file synchronization for sync connection ${syncConnection.id} (${syncConnection.localDir}  <->  space://${syncConnection.spaceId}/${syncConnection.spaceDir})")
        check(syncThread == null)

        state.set(SyncEngineState.IDLE)

        localChanges.clear()
        localWatch = LocalWatch(
            localDir = syncConnection.localDir,
            fileStateStore = fileStateStore,
            name = "sc" + syncConnection.id,
            pathFilter = pathFilter,
            maxFileSize = limits.maxFileSize
        ).apply {
            // Each reported batch is queued in full, then a single sync request is made for the
            // whole batch.
            this.start({ changes ->
                changes.forEach { change ->
                    addChange(LocalChange(change.path, change.type))
                }
                requestSync()
            })
        }

        // runBlocking keeps this thread busy for the whole loop; stop interrupts it to end the
        // loop.
        syncThread = (Thread({
            runBlocking(block = RunSyncLoop(this))
            log.debug("Sync loop terminated")
        }, "sc" + syncConnection.id + "-sync")).apply {
            this.start()
        }
    }

    /**
     * Each iteration runs one pass. After a clean pass with no new request, it waits up to 60
     * seconds for requestSync, so a pass also runs at least once a minute. The exception type
     * picks the next step: a concurrent remote modification reruns at once, an interrupt or
     * cancellation ends the loop, a missing file retries after 500 ms, unavailability retries
     * after a fixed 30 s, and anything else retries after a growing backoff.
     */
    internal suspend fun syncLoop() {
        val recentErrorsLimit = 10
        // Holds up to recentErrorsLimit recent failures; they are used only to count repeats of
        // the same error for the backoff.
        val recentErrors = ConcurrentLinkedQueue<Error>()
        while (true) {
            try {
                state.set(SyncEngineState.WORKING)
                pendingSync.set(false)

                performSync()

                if (!pendingSync.get()) {
                    state.set(SyncEngineState.IDLE)
                    spaceChangeLock.withLock {
                        // A signal and the timeout both end the wait; an interrupt from stop
                        // throws InterruptedException here.
                        spaceChangeMonitor.await(60, TimeUnit.SECONDS)
                    }
                }
            } catch (e: ConcurrentSpaceModificationException) {
                log.warn("Concurrent update to storage detected - running another sync")
            } catch (e: InterruptedException) {
                log.debug("Interrupted")
                break
            } catch (e: CancellationException) {
                log.debug("Cancelled")
                break
            } catch (e: NoSuchFileException) {
                // Just restart the loop.
                log.warn("Restarting sync due to $e")
                delay(500)

            } catch (e: UnavailableException) {
                log.warn("Failed to perform sync due to unavailable error, will retry", e)
                eventHandler(SyncEngineEvent(SyncEngineAction.ERROR, e.toString()))
                state.set(SyncEngineState.ERROR_BACKOFF)
                delay(30000) // Fixed delay
            } catch (e: Exception) {
                log.error("Failed to perform sync", e)

                // Stored before the count below, so the count includes this failure and is at
                // least 1.
                storeError(recentErrors, recentErrorsLimit, e)
                eventHandler(SyncEngineEvent(SyncEngineAction.ERROR, e.toString()))

                // The space cache is cleaned so that the retry does not reuse the cached data.
                if (e is MissingMetadataException) {
                    spaceFrontendService.cleanCache(syncConnection.spaceId)
                }

                state.set(SyncEngineState.ERROR_BACKOFF)

                // Calculate number of same exceptions occurred recently.
                val errorCount = recentErrors.count { it.exception.toString() == e.toString() }
                // Back off. The longer the issue persists, the longer the delay is.
                delayWithBackoff(30000, errorCount)
            }
        }
    }

    /**
     * The watcher is stopped first so that no new changes get queued. The interrupt cancels the
     * coroutine in runBlocking, so a pending delay ends with CancellationException and an await
     * ends with InterruptedException; the loop breaks on both.
     */
    private fun stop() {
        log.info("Stopping file synchronization for sync connection ${syncConnection.id}")
        localWatch?.stop()
        syncThread?.interrupt()
        syncThread?.join()
        syncThread = null
    }

    fun isIdle(): Boolean {
        return state.get() == SyncEngineState.IDLE
    }

    private fun isEnabled(): Boolean {
        return syncThread != null
    }

    /**
     * Can be called from any thread. The flag is set before the signal, so a pass that is already
     * running still sees the request even when no thread is waiting.
     */
    fun requestSync() {
        pendingSync.set(true)
        spaceChangeLock.withLock {
            spaceChangeMonitor.signalAll()
        }
    }

    internal fun addChange(localChange: LocalChange) {
        log.debug("Change: $localChange")
        localChanges.put(localChange)
    }

    /**
     * Remote changes are applied before queued local changes, and the final sync position is
     * stored only after both steps succeed.
     */
    private suspend fun performSync() {
        log.info("Performing sync")
        eventHandler(SyncEngineEvent(SyncEngineAction.SYNC_START))
        val spaceId = syncConnection.spaceId
        // One space transaction serves the whole pass and is shared with scOps, which also gets a
        // callback for queueing local changes.
        val tx = spaceFrontendService.startTransaction(spaceId)
        val scOps = SyncConnectionOperations(clientName, eventHandler, fileStateStore, syncConnection, tx, AddLocalChange(this))

        if (syncConnectionEntity.syncFrom == null) {
            downloadRemoteCompletely(scOps)
        } else {
            try {
                downloadRemoteChanges(scOps)
            } catch (e: MissingMetadataException) {
                log.info("Downloading changes failed, falling back to full download ($e)")
                db.transaction { ClearSyncPosition(this@SyncEngine)(this) }

                // Rethrown so that the sync loop cleans the space cache, backs off and runs another sync.
                throw e
            }
        }

        // Paths are handled one at a time until the queue is empty, including changes the watcher
        // adds in the meantime.
        while (localChanges.isNotEmpty()) {
            var nextPath: String
            // Waits until the newest change of the chosen path is at least
            // LocalWatch.moveDetectionDelay old, so that both halves of a move are likely queued.
            // The path is chosen again after each wait because the queue may have changed.
            // Example: for a change 200 ms old, the wait is moveDetectionDelay minus 200 ms.
            while (true) {
                nextPath = determineNextLocalChangePath()
                val mostRecentChange = localChanges.filter { change -> change.path == nextPath }.maxBy { change -> change.time }
                val mostRecentChangeAge = millisNowUtc() - mostRecentChange.time
                if (mostRecentChangeAge < LocalWatch.moveDetectionDelay) {
                    delay(LocalWatch.moveDetectionDelay - mostRecentChangeAge)
                } else {
                    break
                }
            }

            processLocalChanges(scOps, nextPath)
        }

        // The remote base hash now includes this pass's uploads; storing it keeps the next
        // incremental download from starting before them.
        val baseDirHash = scOps.getBaseDirectory().hash
        if (syncConnectionEntity.syncFrom != baseDirHash) {
            log.debug("Updating sync position to uploaded local changes")

            db.transaction { StoreSyncPosition(this@SyncEngine, baseDirHash)(this) }
        }

        log.info("Sync completed")
        eventHandler(SyncEngineEvent(SyncEngineAction.SYNC_COMPLETED))
    }

    /**
     * Walks the whole remote tree, then moves the sync position to that tree, so later passes
     * fetch only the differences.
     */
    private suspend fun downloadRemoteCompletely(scOps: SyncConnectionOperations) {
        log.info("Downloading all changes from remote")

        val baseDir = scOps.getBaseDirectory()
        downloadRemoteDir(scOps, baseDir, "")

        db.transaction { MoveSyncPositionToBaseDir(this@SyncEngine, baseDir)(this) }

        log.info("Downloading all changes done")
    }

    private suspend fun downloadRemoteChanges(scOps: SyncConnectionOperations) {
        val syncFrom = syncConnectionEntity.syncFrom!!
        // A stored syncTo means an earlier run stopped part way; reusing it keeps the resumed run
        // on the same target instead of the current remote base.
        val syncTo = syncConnectionEntity.syncTo ?: scOps.getBaseDirectory().hash

        if (syncFrom == syncTo) {
            // Nothing new on the remote side
            log.debug("Nothing changed on the remote")
            return
        }

        log.debug("Downloading changes from $syncFrom to $syncTo")

        // Stored before any download, so that an interrupted run resumes toward the same target.
        db.transaction { StoreSyncTo(this@SyncEngine, syncTo)(this) }

        val fileChanges = scOps.getFileChanges(syncFrom, syncTo)

        // Filtered-out paths, and changes for which isDownloadNeeded returns false, are skipped
        // without advancing syncIndex.
        fileChanges.forEachIndexed { index: Int, change: StorageFileChange ->
            // Changes before the stored sync index have already been handled
            if (index >= syncConnectionEntity.syncIndex && pathFilter.isFileIncluded(change.path)) {
                if (isDownloadNeeded(scOps, change.path)) {
                    scOps.downloadFile(change.path)
                    db.transaction { NextSyncIndex(this@SyncEngine)(this) } // incremental sync
                }
            }
        }

        // Reached only after every change has been walked; an exception leaves syncTo and
        // syncIndex stored for the next pass.
        db.transaction { MoveSyncPositionToSyncTo(this@SyncEngine, syncTo)(this) }

        log.debug("Downloading changes completed")
    }

    /**
     * Returns false whenever applying the remote version would lose local work. With a recorded
     * state, a matching remote hash means nothing is needed, an existing local file is replaced
     * only if its content equals the recorded or the remote content, and a missing local file
     * counts as a user deletion. With no recorded state, an existing local file must already hold
     * the remote content.
     */
    private suspend fun isDownloadNeeded(scOps: SyncConnectionOperations, path: String): Boolean {
        val localPath = syncConnection.localDir.resolve(path)
        val localFileExists = Files.exists(localPath)

        val fileState = fileStateStore.find(path)

        val spaceFile = scOps.findFileByPathOrNull(path)
        if (fileState != null) {
            if (fileState.metadata == spaceFile?.hash) {
                log.debug("Ignoring remote change of '$path' as local file is already up to date")
                return false
            } else if (localFileExists) {
                // Hashed with the space salt so that the result compares with the stored and
                // remote content hashes.
                val localFileHash = JvmContentHashGenerator.computeFileHash(localPath, scOps.spaceConfig.salt)
                if (localFileHash == fileState.contentHash || localFileHash == spaceFile?.contentHash) {
                    // Apply remote change
                } else {
                    log.info("Ignoring remote change of '$path' as local file has been modified by user")
                    return false
                }
            } else {
                log.info("Ignoring remote change of '$path' as local file has been deleted by user")
                return false
            }
        } else {
            if (localFileExists) {
                val localFileHash = JvmContentHashGenerator.computeFileHash(localPath, scOps.spaceConfig.salt)
                if (localFileHash != spaceFile?.contentHash) {
                    log.info("Ignoring remote change of '$path' as local file has been newly created by user")
                    return false
                }
            }

            // Local file does not exist yet or already has the remote content, no conflict
        }

        return true
    }

    /**
     * Acts only on the newest queued change of the path, since it reflects the file as it is now.
     * Afterwards, the changes captured here are removed; changes queued in the meantime stay for a
     * later round.
     */
    private suspend fun processLocalChanges(scOps: SyncConnectionOperations, nextPath: String) {
        log.info("Processing local changes to '$nextPath'")
        val pathChanges = localChanges.filter { change -> change.path == nextPath }

        val change = pathChanges.last()

        if (isRelevantChange(change)) {
            try {
                when {
                    change.type == FileChangeType.DELETE -> scOps.uploadFileDeletion(change.path)
                    // A successful move also removes its own changes from the queue.
                    detectAndAttemptMove(scOps, change) -> {
                    } // move
                    else -> {
                        val conflictReason = checkForUploadConflict(scOps, change.path)
                        // The resolver is asked only when a conflict was found; a null resolution
                        // means a plain upload.
                        val resolution = conflictReason?.let { conflictResolver.resolveConflict(syncConnection, change.path, it) }
                        when (resolution) {
                            null, ConflictResolution.OVERWRITE_REMOTE -> {
                                scOps.uploadFile(change.path)
                            }
                            ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL -> {
                                scOps.downloadFile(change.path)
                            }
                        }
                    }
                }
            } catch (e: AccessDeniedException) {
                // The change is then dropped like a handled one; any other exception skips the
                // removal below, so the path's changes stay queued for the next pass.
                log.warn("Ignoring change to '${change.path}'. Access denied. Check file permissions.")
            }
        } else {
            log.info("Not a relevant change")
        }

        localChanges.removeAll(pathChanges.toSet())

        log.info("Processing local changes done. ${localChanges.size} changes remaining")
    }

    /**
     * Treats the changed file as the target of a move when a queued deletion of another path has a
     * recorded content hash equal to this file's hash; the last such deletion wins. Example: with
     * the queue [DELETE a.txt, PUT b.txt] and b.txt hashing like a.txt's record, a.txt is moved to
     * b.txt remotely instead of being deleted and uploaded.
     */
    private suspend fun detectAndAttemptMove(scOps: SyncConnectionOperations, destinationChange: LocalChange): Boolean {
        val destinationPath = syncConnection.localDir.resolve(destinationChange.path)
        val destinationContentHash = JvmContentHashGenerator.computeFileHash(destinationPath, scOps.spaceConfig.salt)
        val sourceChange = localChanges
            .filter { it.path != destinationChange.path }
            .filter { it.type == FileChangeType.DELETE }
            .filter { destinationContentHash == fileStateStore.find(it.path)?.contentHash }
            .lastOrNull()

        return if (sourceChange != null) {
            log.info("Applying local move of '${sourceChange.path}' to '${destinationChange.path}' to remote")

            scOps.remoteMoveFile(sourceChange.path, destinationChange.path)
            // Drop the changes of the source path up to and including the matched deletion
            for (change in localChanges.filter { it.path == sourceChange.path }) {
                localChanges.remove(change)
                // Stopping at the matched deletion keeps any later changes of the source path,
                // such as a re-creation, in the queue.
                if (change == sourceChange) {
                    break
                }
            }
            localChanges.remove(destinationChange)

            eventHandler(SyncEngineEvent(SyncEngineAction.MOVED, sourceChange.path, destinationChange.path))

            true
        } else {
            log.debug("No corresponding delete change found - not a move")
            false
        }
    }

    /**
     * A deletion counts only for a path with a recorded state. A put counts when the path has no
     * record or its current file summary differs from the recorded attributes, so a report with
     * unchanged attributes is ignored.
     */
    private fun isRelevantChange(change: LocalChange): Boolean {
        val fileState = fileStateStore.find(change.path)
        return if (change.type == FileChangeType.DELETE) {
            fileState != null
        } else {
            val localPath = syncConnection.localDir.resolve(change.path)
            val fileSummary = try {
                PlatformFileManager.getInstance().readFileSummary(localPath)
            } catch (e: IOException) {
                // Queued changes matched by IsPutOfSamePath are dropped before rethrowing, so an
                // unreadable file is not retried on every pass.
                localChanges.removeAll(IsPutOfSamePath(change))
                throw e
            }
            fileState == null || fileState.attributes != fileSummary
        }
    }

    /**
     * Returns REMOTE_CHANGE when the remote file's content differs from what was last synced, or
     * when it exists remotely with no local record. Metadata-only differences and new files are
     * not conflicts.
     */
    private suspend fun checkForUploadConflict(scOps: SyncConnectionOperations, path: String): ConflictReason? {
        val existingFile = scOps.findFileByPathOrNull(path)

        return if (existingFile != null) {
            val fileState = fileStateStore.find(path)
            if (fileState != null) {
                if (existingFile.hash != fileState.metadata) {
                    if (existingFile.contentHash != fileState.contentHash) {
                        ConflictReason.REMOTE_CHANGE
                    } else {
                        // Remote metadata differs, but the content is the same
                        null // update without problems
                    }
                } else {
                    null // regular update
                }
            } else {
                ConflictReason.REMOTE_CHANGE
            }
        } else {
            null // new file
        }
    }

    /**
     * Precondition: the queue is not empty. Picks the first put whose path has no queued deletion,
     * then any put, then the oldest change. Example: [DELETE a, PUT a, PUT b] yields b, and a's
     * deletion stays queued for a possible move pairing.
     */
    private fun determineNextLocalChangePath(): String {
        // Prioritize content updates of paths without pending deletions

        val putChanges = localChanges.filter { change -> change.type == FileChangeType.PUT }

        putChanges.forEach { putChange ->
            localChanges.filter { change -> change.path == putChange.path && change.type == FileChangeType.DELETE }
                .ifEmpty { return putChange.path }
        }

        return localChanges.firstOrNull { change -> change.type == FileChangeType.PUT }?.path ?: localChanges.first().path
    }

    /**
     * Waits baseDelay times the squared error count, with the factor capped at maxBackoffFactor.
     * Example with 30000 ms: a count of 1 waits 30 s, a count of 3 waits 9 × 30 s = 270 s, and a
     * count of 8 gives 64, capped to 50, so 1500 s.
     */
    internal suspend fun delayWithBackoff(baseDelay: Int, errorCounter: Int, maxBackoffFactor: Int = 50) {
        val backoffFactor = errorCounter.toDouble().pow(2).toInt()
        val time = min(backoffFactor, maxBackoffFactor) * baseDelay
        delay(time.toLong())
    }

    /**
     * Entries are kept in arrival order. Those matched by IsOlderThan30Minutes go first, then the
     * head is polled if the limit is reached, so at most recentErrorsLimit entries remain.
     */
    private fun storeError(
        recentErrors: ConcurrentLinkedQueue<Error>,
        recentErrorsLimit: Int,
        exception: Exception
    ) {
        recentErrors.removeIf(IsOlderThan30Minutes)

        // If the queue is full, remove the oldest error
        if (recentErrors.size >= recentErrorsLimit) {
            recentErrors.poll()
        }

        // Add the new error
        recentErrors.offer(Error(exception, Instant.now()))
    }

    /**
     * Recurses depth first, handling a directory's files before its subdirectories and building
     * relative paths such as docs/a.txt.
     */
    private suspend fun downloadRemoteDir(
        scOps: SyncConnectionOperations,
        dir: DirectoryMetadata,
        pathPrefix: String
    ) {
        dir.files.forEach { fileHash ->
            val file = scOps.tx.getFile(fileHash)
            val filePath = "$pathPrefix${file.name}"

            if (pathFilter.isFileIncluded(filePath) && isDownloadNeeded(scOps, filePath)) {
                scOps.downloadFile(filePath)
            }
        }
        dir.directories.forEach { subdirHash ->
            val subdir = scOps.tx.getDirectory(subdirHash)
            val prefix = "$pathPrefix${subdir.name}/"
            downloadRemoteDir(scOps, subdir, prefix)
        }
    }

    /**
     * Value equality includes time, which defaults to the creation moment in UTC milliseconds and
     * is what the move-detection wait measures.
     */
    data class LocalChange(val path: String, val type: FileChangeType, val time: Long = millisNowUtc())

    class Error(val exception: Exception, val date: Instant)

    /**
     * IDLE is set by start and between passes; isIdle reports only this value.
     */
    enum class SyncEngineState {
        IDLE,
        WORKING,
        ERROR_BACKOFF
    }
}
