/*
 * Pages backwards through the change history of a file or directory path, one commit per page,
 * starting at the base directory. Each page reads the changes of one commit from
 * HistoryInterpreter and keeps those that touch the tracked path. It follows renames back to the
 * older path, applies the date window and then moves on to the ancestor commit. The closure keeps
 * its state between calls, so pages must be requested in order.
 */
package quarivia.core.space.frontend.history

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.history.model.ChangeAction
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.finder.MetadataFinder
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.frontend.path.Path
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.FailedPreconditionException

class HistoryBrowser(
    private val baseDirectory: DirectoryMetadata,
    val metadataProvider: MetadataProvider
) {

    private val log = PicologLogger.create("quarivia.core.space.metadata.history.HistoryBrowser")

    private val historyInterpreter = HistoryInterpreter(metadataProvider)

    fun getHistory(
        path: Path,
        pageSize: Int = 20,
        fromDate: Long? = null,
        toDate: Long? = null,
    ): HistoryPaginator {
        log.debug("Browsing history for path='$path', pageSize=$pageSize, fromDate=$fromDate, toDate=$toDate")
        // Set once the tracked path's CREATION record is seen; after that the paginator returns
        // null and stops.
        var completelyLoaded = false
        var currentBaseDir: DirectoryMetadata? = baseDirectory
        var trackedPath = path
        // The lambda runs once per page, and returning null ends the paging.
        return HistoryPaginator(pageSize) {
            if (completelyLoaded)
                return@HistoryPaginator null

            // A null base directory means the last page reached a commit with no ancestor without
            // ever finding the creation.
            val baseDir = currentBaseDir ?: throw FailedPreconditionException("INSUFFICIENT_HISTORY")
            log.debug("Loading changes of commit ${baseDir.commitId}")

            // On the first page, look the requested path up in the base directory
            if (baseDir == baseDirectory) {
                val finder = MetadataFinder(metadataProvider, baseDirectory)
                when (path) {
                    is DirectoryPath -> finder.findDirectoryByPath(path)
                    is FilePath -> finder.findFileByPath(path)
                }
            }

            // Reversing the list checks the newest change first, so a rename moves trackedPath
            // before any older records of the same commit are checked.
            historyInterpreter.computeChanges(baseDir)
                .asReversed()
                .filter { item ->
                    val newPath = item.newPath
                    val isCurrent = when (val tracked = trackedPath) {
                        is DirectoryPath -> {
                            // A directory matches on a new path inside it, or an old path inside
                            // it unless the action is FORK.
                            val isCreation = newPath?.isContainedIn(tracked) ?: false
                            val isRemoval = when (item.action) {
                                ChangeAction.FORK -> false
                                else -> item.oldPath?.isContainedIn(tracked) ?: false
                            }
                            isCreation || isRemoval
                        }

                        else -> newPath == tracked
                    }

                    // Follow renames and moves back to the earlier path
                    if (newPath == trackedPath) {
                        if (item.oldPath != null) {
                            log.debug("Changing tracked path to '${item.oldPath}' due to $item'")
                            trackedPath = item.oldPath!!
                        }
                        if (item.action == ChangeAction.CREATION)
                            completelyLoaded = true
                    }

                    isCurrent
                }
                .filter { item ->
                    !((fromDate != null && item.date < fromDate) || (toDate != null && item.date >= toDate))
                }
                .also {
                    // Runs before the lambda returns, so the next call reads the ancestor commit.
                    val ancestor = baseDir.ancestor

                    if (ancestor == null)
                        currentBaseDir = null
                    else
                        currentBaseDir = metadataProvider.getDirectory(ancestor)
                }
                .let(historyInterpreter::filterOutImplicitRecords)
        }
    }
}
