/*
 * Reports local file additions, changes and deletions under a directory as batches of FileChange,
 * judged against the states held in the file state store. start launches one background thread
 * that first runs a full scan comparing disk contents with stored states and passes any non-empty
 * result to the handler. The thread then waits on watch keys and turns create, modify and delete
 * events into changes. If the platform accepts a file-tree registration, one watch covers the
 * whole tree; otherwise each included subdirectory gets its own watch, including directories
 * created later. After a failure the error is counted, the thread pauses and starts over with a
 * full scan, and interrupting the thread through stop ends the loop.
 */
package quarivia.sync.localwatch

import com.sun.nio.file.ExtendedWatchEventModifier
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.use
import org.slf4j.LoggerFactory
import quarivia.sync.filestate.FileStateStore
import quarivia.sync.filter.PathFilter
import quarivia.sync.io.PlatformFileManager
import quarivia.util.toPosixString

/**
 * Watches [localDir] for changes. [fullScan] compares the directory with the stored file states.
 *
 * @param fileStateStore responsible for interacting with "files db"
 */
class LocalWatch(
    val localDir: Path,
    val fileStateStore: FileStateStore,
    val name: String,
    val pathFilter: PathFilter,
    val maxFileSize: Long
) {
    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * Set only by start; a non-null value means start has already run, and stop uses it to
     * interrupt and join.
     */
    private var thread: Thread? = null

    /**
     * Every registration, tree-wide or per directory, uses these kinds; OVERFLOW is delivered by
     * the watch service without being requested.
     */
    private val watchEvents = arrayOf(
        StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_DELETE,
        StandardWatchEventKinds.ENTRY_MODIFY,
    )

    /**
     * Flips to false only when the FILE_TREE registration throws UnsupportedOperationException;
     * handleWatchEvent then has to register watchers for new subdirectories itself.
     */
    private var watchFileTreeSupport = true

    @Suppress("BlockingMethodInNonBlockingContext")
    private val watchService = FileSystems.getDefault().newWatchService()

    /**
     * Incremented by watch-thread failures and by failed watch registrations, and read through
     * errorCount, possibly from other threads.
     */
    private val errorCounter = AtomicInteger(0)

    /**
     * Amount of errors encountered by the local watch until now
     */
    val errorCount
        get() = errorCounter.get()

    /**
     * Starts to monitor [localDir]. Every change is sent to the [changeHandler]
     *
     * Zero or more [changeHandler] invocations can be performed batching changes.
     */
    fun start(changeHandler: (List<FileChange>) -> Unit) {
        if (thread != null) {
            throw IllegalStateException("Restart is not allowed")
        }

        // Check whether watch support for sub directories would work
        try {
            // A FileSystemException from this check or from the registration is only logged; the
            // thread still starts, so the initial full scan still runs.
            LocalPath.verifyLocalPath(localDir)

            // If such JDK extension is not found it will throw UnsupportedOperationException
            log.debug("Registering watch on ${localDir.toPosixString()}")
            localDir.register(
                watchService,
                watchEvents,
                ExtendedWatchEventModifier.FILE_TREE
            )
        } catch (e: UnsupportedOperationException) {
            // File tree watching is not supported on this platform
            log.debug("No file tree support. Registering watchers recursively")
            // Set before walking so that later directory-creation events know to register
            // watchers.
            watchFileTreeSupport = false
            registerWatchersRecursively(localDir)
        } catch (e: FileSystemException) {
            // Can still work on initial scan
            log.warn("Unable to watch directory", e)
        }

        // Each pass of this loop starts with a full scan, so both the first start and every
        // restart re-report differences that no event announced.
        val watchThread = Thread {
            watchService.use {
                var enabled = true
                while (enabled) {
                    try {
                        // Report any pre-existing changes
                        val initialChanges = fullScan()
                        if (initialChanges.isNotEmpty()) {
                            changeHandler(initialChanges)
                        }

                        // runWatch returns only after an overflow or a canceled key; the loop then
                        // repeats, and the full scan recovers whatever events were lost.
                        runWatch(changeHandler)
                    } catch (e: InterruptedException) {
                        // Thrown when stop interrupts poll or another blocking call; leaving the
                        // loop also closes the watch service.
                        enabled = false
                    } catch (e: Exception) {
                        log.error("Watch thread has failed", e)
                        errorCounter.incrementAndGet()

                        // The pause keeps a persistent failure from spinning; the full scan then
                        // restarts.
                        Thread.sleep(30_000)

                        // Start from the beginning
                    }
                }

                log.debug("Watch thread terminated")
            }
        }
        watchThread.name = "$name-watch"
        watchThread.start()

        thread = watchThread
    }

    /**
     * Stop the thread watching the file system
     */
    fun stop() {
        // Does nothing if start was never called; join blocks until the thread has left its loop.
        thread?.let { watchThread ->
            log.debug("Stopping local watch ${watchThread.name}")
            watchThread.interrupt()
            watchThread.join()
        }
    }

    private fun runWatch(changeHandler: (List<FileChange>) -> Unit) {
        while (true) {
            // A null key means a minute passed with no events, and the loop simply waits again.
            val key = watchService.poll(1, TimeUnit.MINUTES)
            if (key != null) {
                val changes = mutableListOf<FileChange>()

                // All events of one key are gathered into a single list, so each key yields at
                // most one handler call.
                key.pollEvents().forEach { event ->
                    if (event.kind() != StandardWatchEventKinds.OVERFLOW) {
                        // A key becomes invalid when its directory is gone or the watch was
                        // canceled; in that case runWatch is left without a reset.
                        if (key.isValid) {
                            @Suppress("UNCHECKED_CAST")
                            val absPath = (key.watchable() as Path).resolve(event.context() as Path)
                            val kind = event.kind()

                            handleWatchEvent(absPath, kind) { change ->
                                log.trace("Emitting event $change")
                                changes.add(change)
                            }
                        } else {
                            log.debug("Watch key canceled")
                            // Leaves runWatch entirely, dropping changes gathered from this key;
                            // the full scan that follows reports them again.
                            return // while loop
                        }
                    } else {
                        // Events may have been lost. Restarting watch
                        log.warn("Overflow. Restarting watch")
                        // The key is reset before leaving so it keeps queueing events, while the
                        // following full scan covers what the overflow lost.
                        key.reset()
                        return // while loop
                    }
                }

                if (changes.isNotEmpty()) {
                    changeHandler(changes.toList())
                }

                // Without this reset the key is not queued again and no further events for its
                // directory would arrive.
                key.reset()
            }
        }
    }

    /**
     * @param addChange is used to produce change events from watch
     */
    private fun handleWatchEvent(
        absPath: Path,
        kind: WatchEvent.Kind<*>,
        addChange: (FileChange) -> Unit,
    ) {
        val relPath = localDir.relativize(absPath)
        val relPosixPath = relPath.toPosixString()

        if (log.isTraceEnabled) {
            log.trace("Received $kind for '$relPosixPath'")
        }

        // Other kinds, such as OVERFLOW, are not matched and produce nothing.
        when (kind) {
            StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY -> {
                // A new or modified included directory is scanned as a whole, because files may
                // have been written into it before any watch on it existed.
                if (pathFilter.isDirectoryIncluded(relPosixPath) &&
                    Files.isDirectory(absPath) &&
                    !Files.isSymbolicLink(absPath)
                ) {
                    if (!watchFileTreeSupport) {
                        log.debug("Adding watchers for newly created sub directory $relPosixPath")
                        registerWatchersRecursively(absPath)
                    }

                    // A fresh visited list is passed, since only fullScan uses the visited
                    // directories.
                    scanDir(absPath, mutableListOf(), addChange)
                } else if (pathFilter.isFileIncluded(relPosixPath) &&
                    Files.isRegularFile(absPath) &&
                    !Files.isSymbolicLink(absPath)
                ) {
                    // Oversized files are logged and skipped rather than reported.
                    if (Files.size(absPath) <= maxFileSize) {
                        addChange(FileChange(relPosixPath, FileChangeType.PUT))
                    } else {
                        log.warn("Ignoring change to '$relPosixPath'. File is too large.")
                    }
                }
            }
            StandardWatchEventKinds.ENTRY_DELETE -> {
                // The deleted path no longer exists, so whether it was a file or a directory is
                // decided by the store: a stored file gets one DELETE, and anything else is
                // treated as a directory whose stored files are all deleted.
                if (pathFilter.isFileIncluded(relPosixPath)) {
                    val fileState = fileStateStore.find(relPosixPath)
                    if (fileState != null) {
                        addChange(FileChange(fileState.toPath(), FileChangeType.DELETE))
                    } else {
                        // Probably the event is for a deleted directory
                        produceDirDeletionChanges(relPosixPath, addChange)
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalStateException when localDir is missing; otherwise returns PUT changes for new
     * or altered files and DELETE changes for files gone from disk, including files in directories
     * that no longer exist.
     */
    fun fullScan(): List<FileChange> {
        log.debug("Performing full scan of '${localDir.toPosixString()}'")
        if (Files.notExists(localDir)) {
            throw IllegalStateException("Sync connection's local directory '$localDir' not found")
        }

        val storedDirectories = fileStateStore.findAllDirectories()

        val changes = mutableListOf<FileChange>()
        // Filled by scanDir with the relative path of every directory reached; stored directories
        // absent from it count as deleted, e.g. stored ["docs", "docs/old"] minus visited ["docs"]
        // leaves ["docs/old"].
        val visitedDirectories = mutableListOf<String>()

        // An AccessDeniedException from listing localDir itself is not caught here and leaves
        // fullScan.
        scanDir(localDir, visitedDirectories, changes::add)

        // Find deleted dirs:
        val deletedDirs = storedDirectories.minus(visitedDirectories)

        // Process children before parents, so that files are deleted before their containing dirs
        deletedDirs
            .sortedByDescending { it }
            .forEach { produceDirDeletionChanges(it) { change -> changes.add(change) } }

        log.debug("Full scan completed")
        return changes.toList()
    }

    /**
     * @param addChange is used to produce change events from watch
     */
    private fun scanDir(
        dir: Path,
        visitedDirectories: MutableList<String>,
        addChange: (FileChange) -> Unit,
    ) {
        // The directory is recorded as visited before its listing, so a subdirectory whose listing
        // fails still counts as visited.
        val dirPath = localDir.relativize(dir).toPosixString()

        log.debug("Scanning directory '$dirPath' for changes")
        visitedDirectories.add(dirPath)

        // Fetched once and matched below by bare file name, since every entry belongs to this
        // directory.
        val storedFileStates = fileStateStore.findFilesByDirectory(dirPath, false)

        // Avoid writing to files list while iterating
        val files = mutableListOf<Path>()
        // Entries are first sorted into files and subdirectories; changes are produced only after
        // the listing is complete.
        val dirs = mutableListOf<Path>()

        (dir.toFile().list() ?: throw AccessDeniedException(dir.toString())).forEach { dirItem ->
            val absPath = dir.resolve(dirItem)
            val relPosixPath = localDir.relativize(absPath).toPosixString()

            try {
                // Symbolic links and excluded entries are ignored. An oversized file is not added
                // to files, so if it has a stored state, the loop over stored states further down
                // reports it as DELETE.
                if (pathFilter.isDirectoryIncluded(relPosixPath) && Files.isDirectory(absPath) && !Files.isSymbolicLink(absPath)) {
                    dirs.add(absPath)
                } else if (pathFilter.isFileIncluded(relPosixPath) && Files.isRegularFile(absPath) && !Files.isSymbolicLink(absPath)) {
                    if (Files.size(absPath) <= maxFileSize) {
                        files.add(absPath)
                    } else {
                        log.warn("Ignoring change to '$relPosixPath'. File is too large.")
                    }
                }
            } catch (e: AccessDeniedException) {
                // The entry is skipped, so it is also missing from files.
                log.warn("Unable to access $dirItem", e)
            }
        }

        files.forEach { file ->
            val relPosixPath = localDir.relativize(file).toPosixString()

            val currentFileSummary = PlatformFileManager.getInstance().readFileSummaryOrNull(file)

            val fileState = storedFileStates.find {
                it.filename == file.fileName.toPosixString()
            }

            if (currentFileSummary != null) {
                // The stored attributes must equal the current summary exactly; any difference, or
                // no stored state at all, produces a PUT.
                if (fileState != null && fileState.attributes == currentFileSummary) {
                    if (log.isTraceEnabled) {
                        log.trace("File '${file.fileName.toPosixString()}' didn't change (in a significant way)")
                    }
                } else {
                    addChange(FileChange(relPosixPath, FileChangeType.PUT))
                }
            } else {
                // File summary could not be read, treat a known file as deleted
                if (fileState != null) {
                    // Such a file stays in files, so the loop over stored states does not report
                    // it a second time.
                    addChange(FileChange(fileState.toPath(), FileChangeType.DELETE))
                }
            }
        }

        storedFileStates.forEach { fileState ->
            val localFile = files.find { it.fileName.toPosixString() == fileState.filename }

            // A stored state with no matching file kept from the listing means the file is gone,
            // excluded, oversized or unreadable.
            if (localFile == null) {
                // Deleted locally
                addChange(FileChange(fileState.toPath(), FileChangeType.DELETE))
            }
        }

        // Scan sub-directories
        dirs.forEach { subDir ->
            try {
                // Subdirectories are scanned depth first after this directory's own files, so a
                // directory's changes come before those of its children.
                scanDir(subDir, visitedDirectories, addChange)
            } catch (e: AccessDeniedException) {
                log.warn("Unable to access $subDir", e)
                // the stored directories below it count as visited, so that a full scan doesn't take them as deleted
                val subDirPath = localDir.relativize(subDir).toPosixString()
                visitedDirectories.addAll(fileStateStore.findAllDirectories().filter { it.startsWith("$subDirPath/") })
            }
        }
    }

    /**
     * @param addChange is used to produce change events from watch
     */
    private fun produceDirDeletionChanges(dir: String, addChange: (FileChange) -> Unit) {
        // Emits one DELETE per file the store returns for the directory; the directory itself gets
        // no change of its own.
        fileStateStore
            .findFilesByDirectory(dir, true)
            .forEach {
                addChange(FileChange(it.toPath(), FileChangeType.DELETE))
            }
    }

    /**
     * Registers a watch on [dir] and on every included sub directory.
     */
    @Throws(IOException::class)
    private fun registerWatchersRecursively(dir: Path) {
        Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(childDir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Symbolic links and excluded directories skip their whole subtree, so nothing
                // below an excluded directory is watched.
                return if (!attrs.isSymbolicLink && pathFilter.isDirectoryIncluded(localDir.relativize(childDir).toPosixString())) {
                    try {
                        // Retry until the watch is registered on the expected path
                        while (true) {
                            // If the key reports a different directory than the one requested, it
                            // is canceled and registration retried after 100 ms until the paths
                            // match or the directory is gone.
                            val watchKey = childDir.register(watchService, watchEvents)
                            @Suppress("UNCHECKED_CAST")
                            val watchedDir = watchKey.watchable() as Path
                            if (childDir == watchedDir) {
                                log.debug("Registered watch for directory '${localDir.relativize(childDir).toPosixString()}'")
                                break
                            } else {
                                log.warn(
                                    "Watch got registered on an unexpected path (expected: $childDir, actual: $watchedDir). " +
                                            "Probably directory got renamed. Will try again."
                                )
                                watchKey.cancel()

                                Thread.sleep(100)
                            }
                        }
                    } catch (e: NoSuchFileException) {
                        // Directory was deleted in the meantime
                        log.warn(
                            "Watch could not be registered - directory '${
                                localDir.relativize(childDir).toPosixString()
                            }' is gone again",
                            e
                        )
                        errorCounter.incrementAndGet()
                    }
                    // The walk continues even after a failed registration, so sibling directories
                    // still get their watches.
                    FileVisitResult.CONTINUE
                } else {
                    FileVisitResult.SKIP_SUBTREE
                }
            }

            // Counts an error and logs the walk's starting directory together with the exception.
            override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
                log.warn("Unable to watch directory '${dir.toPosixString()}'. Reason $exc")
                errorCounter.incrementAndGet()
                return FileVisitResult.SKIP_SUBTREE
            }
        })
    }

    companion object {
        const val moveDetectionDelay = 500L
    }

}
