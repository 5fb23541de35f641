/*
 * Computes which file paths differ between two directory snapshots by walking both trees
 * breadth-first. computeDiff seeds a queue with the root pair, and each element pulled from the
 * returned sequence runs computeNext on the head task. It then queues the sub-directory tasks
 * computeNext returns and yields that directory's file changes, which are then flattened. The
 * queue is captured by the generator, so all work is lazy and happens only while the caller
 * iterates.
 */
package quarivia.storage.differ

import kotlinx.coroutines.runBlocking
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.model.DirectoryMetadata

class StorageDiffer {
    private val log: Logger = LoggerFactory.getLogger(javaClass)
    fun computeDiff(
        tx: SpaceTransaction,
        fromDir: DirectoryMetadata,
        toDir: DirectoryMetadata,
    ): Sequence<StorageFileChange> {
        log.debug("Computing changes from directory ${fromDir.hash} to ${toDir.hash}")
        // generateSequence with a lone function can be iterated only once, so consuming the result
        // a second time throws.
        val taskQueue = mutableListOf<Task>()
        val initialTask = Task(fromDir, toDir, "")
        taskQueue.add(initialTask)

        val sequence = generateSequence {
            if (taskQueue.isNotEmpty()) {
                // runBlocking blocks the consuming thread for each directory's lookups.
                val result = runBlocking { computeNext(tx, taskQueue.removeFirst()) }
                taskQueue.addAll(result.second)
                result.first
            } else {
                null
            }
        }

        return sequence.flatMap(FlattenChanges)
    }

    /**
     * Returns the changes for files directly inside this directory pair, plus tasks for
     * sub-directories matched by name whose hashes differ. Sub-directories with equal hashes are
     * pruned without being read.
     */
    internal suspend fun computeNext(tx: SpaceTransaction, task: Task): Pair<List<StorageFileChange>, List<Task>> {
        if (task.toDir.name != task.fromDir.name) {
            throw IllegalStateException("Old and new directories should have the same name but was '${task.toDir.name}' and '${task.fromDir.name}'")
        }

        val changes = mutableListOf<StorageFileChange>()
        val tasks = mutableListOf<Task>()

        val fromSubDirs = task.fromDir.directories.map { tx.getDirectory(it) }
        val toSubDirs = task.toDir.directories.map { tx.getDirectory(it) }

        // Find modified or deleted sub-directories
        for (oldSubDir in fromSubDirs) {
            val toSubDir = toSubDirs.firstOrNull { it.name == oldSubDir.name }
            if (toSubDir != null) {
                // If the hash is different, we need compare sub-directories
                if (oldSubDir.hash != toSubDir.hash) {
                    val newTask = Task(oldSubDir, toSubDir, task.pathPrefix + toSubDir.name + "/")
                    tasks.add(newTask)
                }
            } else {
                // Directory has been deleted. Schedule task to delete the files.
                val salt = tx.rootDirectory.spaceConfig!!.salt
                // An empty synthetic directory is the target, so the child task reports every file
                // beneath the removed directory as deleted.
                val deletedSubDir = DirectoryMetadata(
                    salt, 0L, emptyList(), emptyList(), 0, oldSubDir.name, null, null,
                    commitId = tx.rootDirectory.commitId + 1,
                )
                val newTask = Task(oldSubDir, deletedSubDir, task.pathPrefix + oldSubDir.name + "/")
                tasks.add(newTask)
            }
        }

        // Find newly added sub-directories
        val newSubDirs = toSubDirs.filter { newSubDir -> fromSubDirs.none { it.name == newSubDir.name } }

        for (newSubDir in newSubDirs) {
            // An empty directory stands in as the previous state of a new directory
            val salt = tx.rootDirectory.spaceConfig!!.salt
            val oldSubDir = DirectoryMetadata(
                salt, 0L, emptyList(), emptyList(), 0, newSubDir.name, null, null,
                commitId = tx.rootDirectory.commitId + 1,
            )
            val newTask = Task(oldSubDir, newSubDir, task.pathPrefix + newSubDir.name + "/")
            tasks.add(newTask)
        }

        // Files in toDir but not in fromDir were newly added
        for (hash in (task.toDir.files - task.fromDir.files)) {
            val file = tx.getFile(hash)
            changes.add(StorageFileChange(task.pathPrefix + file.name, false))
        }

        // Files in fromDir but not in toDir were deleted, unless a file with the same path was added
        for (hash in (task.fromDir.files - task.toDir.files)) {
            val file = tx.getFile(hash)
            val path = task.pathPrefix + file.name

            // This linear scan only works because additions are recorded before deletions.
            val existingChange = changes.firstOrNull { it.path == path }

            if (existingChange == null) {
                changes.add(StorageFileChange(path, true))
            }
        }

        return Pair(changes, tasks)
    }

    /**
     * pathPrefix is "" at the root, then "docs/", then "docs/img/", so file names append directly.
     */
    data class Task(val fromDir: DirectoryMetadata, val toDir: DirectoryMetadata, val pathPrefix: String)
}
