/*
 * Turns the difference between a directory version and its ancestor into a date-sorted list of
 * history records. computeChanges gets a diff from DirectoryCompare, then labels each new
 * directory and file as a creation, fork, new version or move by looking up its ancestor's hash in
 * the diff's hash-to-path maps, and records deletions for what is left. A fork's old location is
 * found by walking back from baseDirectory to the version at the ancestor's commit and diffing
 * that version. Contents of forked or moved directories are taken out of the path maps, so they
 * get no records of their own.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.history.model.ChangeAction
import quarivia.core.space.frontend.history.model.DirectoryHistoryRecord
import quarivia.core.space.frontend.history.model.FileHistoryRecord
import quarivia.core.space.frontend.history.model.HistoryRecord
import quarivia.core.space.frontend.history.model.MetadataType
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

class HistoryInterpreter(private val metadataProvider: MetadataProvider){

	private val directoryCompare = DirectoryCompare(metadataProvider)

	suspend fun computeChanges(dir: DirectoryMetadata, baseDirectory: DirectoryMetadata = dir): List<HistoryRecord<*>>{
		// With no ancestor, or none found by the provider, the diff is taken against null.
		val ancestor = dir.ancestor?.let{ metadataProvider.getDirectoryOrNull(it) }
		val diff = directoryCompare.compareDirectories(dir, ancestor)

		// Mutable copies are needed because removeCopiedSubDirsAndFiles removes entries, and
		// replaced ancestors are taken off the deleted lists below.
		val hashToDirectoryPath = diff.hashToDirectoryPath.toMutableMap()
		val hashToFilePath = diff.hashToFilePath.toMutableMap()
		val deletedFileMetadata = diff.deletedFileMetadata.toMutableList()
		val deletedDirectoryMetadata = diff.deletedDirectoryMetadata.toMutableList()

		val result = mutableListOf<HistoryRecord<*>>()

		for (directoryMetadata in diff.newDirectoryMetadata){
			// Hashes removed from the map as contents of a copied directory are skipped here.
			val currentPath = hashToDirectoryPath[directoryMetadata.hash] ?: continue
			if(directoryMetadata.ancestor == null){
				result += DirectoryHistoryRecord(
					ChangeAction.CREATION, directoryMetadata, currentPath, null,
					directoryMetadata.commitId, directoryMetadata.date
				)
			}else{
				//Move, new version or fork, depending on oldPath
				val oldPath = hashToDirectoryPath[directoryMetadata.ancestor]
				// An ancestor hash missing from this diff's map is treated as a fork from
				// somewhere outside this comparison.
				if (oldPath == null){
					//Fork
					val old = metadataProvider.getDirectory(directoryMetadata.ancestor)
					// Can be null when the ancestor's hash is absent from the diff at its own
					// commit.
					val oldLocation = locateDirectory(old, baseDirectory)
					result += DirectoryHistoryRecord(
						ChangeAction.FORK, directoryMetadata, currentPath, oldLocation,
						directoryMetadata.commitId, directoryMetadata.date
					)
					// Removes the hashes of the ancestor's subdirectories and files, recursively.
					removeCopiedSubDirsAndFiles(hashToDirectoryPath, hashToFilePath, old)
				}else if (currentPath == oldPath){
					//New Version
					result += DirectoryHistoryRecord(
						ChangeAction.NEW_VERSION, directoryMetadata, currentPath, null,
						directoryMetadata.commitId, directoryMetadata.date
					)
				}else{
					//Move
					result += DirectoryHistoryRecord(
						ChangeAction.MOVE, directoryMetadata, currentPath, oldPath,
						directoryMetadata.commitId, directoryMetadata.date
					)
					removeCopiedSubDirsAndFiles(hashToDirectoryPath, hashToFilePath, metadataProvider.getDirectory(directoryMetadata.ancestor))
				}
				// The ancestor was replaced rather than deleted, so it must not yield a DELETION
				// record; this relies on the provider's metadata comparing equal to the entry in
				// the diff.
				deletedDirectoryMetadata.remove(metadataProvider.getDirectory(directoryMetadata.ancestor))
			}
		}
		for(directoryMetadata in deletedDirectoryMetadata){
			val oldPath = hashToDirectoryPath[directoryMetadata.hash] ?: continue
			// Deletions take the commit id and date of dir, the version being interpreted, not
			// those of the removed metadata.
			result += DirectoryHistoryRecord(
				ChangeAction.DELETION, directoryMetadata, null, oldPath,
				dir.commitId, dir.date
			)
		}
		for(fileMetadata in diff.newFileMetadata){
			val currentPath = hashToFilePath[fileMetadata.hash] ?: continue
			if (fileMetadata.ancestor == null){
				result += FileHistoryRecord(
					ChangeAction.CREATION, fileMetadata, currentPath, null,
					fileMetadata.commitId, fileMetadata.date
				)
			}else{
				//Move, new version or fork, depending on oldPath
				val oldPath = hashToFilePath[fileMetadata.ancestor]
				if (oldPath == null){
					//Fork
					val old = metadataProvider.getFile(fileMetadata.ancestor)
					val oldLocation = locateFile(old, baseDirectory)
					result += FileHistoryRecord(
						ChangeAction.FORK, fileMetadata, currentPath, oldLocation,
						fileMetadata.commitId, fileMetadata.date
					)
				}else if (currentPath == oldPath){
					//New Version
					result += FileHistoryRecord(
						ChangeAction.NEW_VERSION, fileMetadata, currentPath, null,
						fileMetadata.commitId, fileMetadata.date
					)
				}else{
					//Move
					result += FileHistoryRecord(
						ChangeAction.MOVE, fileMetadata, currentPath, oldPath,
						fileMetadata.commitId, fileMetadata.date
					)
				}
				deletedFileMetadata.remove(metadataProvider.getFile(fileMetadata.ancestor))
			}
		}
		for(fileMetadata in deletedFileMetadata){
			val oldPath = hashToFilePath[fileMetadata.hash] ?: continue
			result += FileHistoryRecord(
				ChangeAction.DELETION, fileMetadata, null, oldPath,
				dir.commitId, dir.date
			)
		}

		// Any non-positive return keeps x ahead of y.
		result.sortWith{ x, y -> compareRecords(x, y) }

		return result
	}

	//Orders by date, then directories by path depth and deleted files by name
	internal fun compareRecords(x: HistoryRecord<*>, y: HistoryRecord<*>): Int{
		// Records at different dates are ordered by date alone; the rules below only break ties.
		return if(x.date != y.date){
			x.date.compareTo(y.date)
		}else{
			when(x.metadataType){
				MetadataType.DIRECTORY -> {
					when{
						// Directories with a new path sort before deletions and non-directories,
						// and shallower before deeper: depth 1 against depth 3 gives -2.
						x.newPath != null -> {
							if (y.metadataType != MetadataType.DIRECTORY || y.newPath == null) -1
							else x.newPath!!.depth - y.newPath!!.depth
						}
						// A deleted directory sorts after everything except other deleted
						// directories, which run deepest first: depth 3 against depth 1 gives -2.
						y.metadataType != MetadataType.DIRECTORY || y.oldPath == null -> 1
						else -> y.oldPath!!.depth - x.oldPath!!.depth
					}
				}
				MetadataType.FILE -> {
					when {
						// Non-deleted files return 0, so their relative order is left as is.
						x.action != ChangeAction.DELETION -> 0
						y.metadataType != MetadataType.FILE -> 0
						y.action != ChangeAction.DELETION -> -1
						// Deleted files run by name, ascending, ahead of other file records.
						x.oldPath!!.name < y.oldPath!!.name -> -1
						else -> 0
					}
				}
			}
		}
	}

	fun filterOutImplicitRecords(records: List<HistoryRecord<*>>): List<HistoryRecord<*>>{
		return records.filterNot{ parent ->
			if (parent is DirectoryHistoryRecord && (parent.action == ChangeAction.CREATION || parent.action == ChangeAction.NEW_VERSION)){
				val parentPath = parent.newPath!!
				records.any{ it != parent && it.date == parent.date &&
					(it.newPath?.isContainedIn(parentPath) ?: false || it.oldPath?.isContainedIn(parentPath) ?: false) }
			}else false
		}
	}

	private suspend fun locateDirectory(directory: DirectoryMetadata, baseDirectory: DirectoryMetadata): DirectoryPath?{
		// Finds the version of baseDirectory at the file's or directory's commit, diffs it against
		// its own ancestor and looks the hash up there.
		val root = findBaseDirectory(directory.commitId, baseDirectory)
		val rootsParent = root.ancestor?.let { metadataProvider.getDirectory(it) }
		val diff = directoryCompare.compareDirectories(root, rootsParent)
		return diff.hashToDirectoryPath[directory.hash]
	}

	private suspend fun locateFile(file: FileMetadata, baseDirectory: DirectoryMetadata): FilePath?{
		val root = findBaseDirectory(file.commitId, baseDirectory)
		val rootsParent = root.ancestor?.let { metadataProvider.getDirectory(it) }
		val diff = directoryCompare.compareDirectories(root, rootsParent)
		return diff.hashToFilePath[file.hash]
	}

	private suspend fun findBaseDirectory(commitId: Int, baseDirectory: DirectoryMetadata): DirectoryMetadata{
		// Valid ids run from 0 to baseDirectory.commitId. The walk follows ancestors until an
		// exact match; if the chain ends first, NotFoundException is thrown.
		if (commitId < 0 || commitId > baseDirectory.commitId) throw InvalidArgumentException("COMMIT_ID")
		var currentDirectory = baseDirectory
		while(currentDirectory.commitId != commitId){
			currentDirectory = currentDirectory.ancestor?.let{ metadataProvider.getDirectory(it) } ?: throw NotFoundException("Commit $commitId")
		}
		return currentDirectory
	}

	//Drops the contents of a copied directory recursively, so they are not reported on their own
	private suspend fun removeCopiedSubDirsAndFiles(hashToDirectoryPath: MutableMap<String, DirectoryPath>, hashToFilePath: MutableMap<String, FilePath>, dir: DirectoryMetadata){
		// Keys are hashes, so the child hashes in dir.directories and dir.files are removed
		// directly.
		hashToDirectoryPath.keys.removeAll(dir.directories)
		hashToFilePath.keys.removeAll(dir.files)
		// Each subdirectory is loaded and handled the same way, depth first.
		dir.directories.map{ metadataProvider.getDirectory(it) }.forEach{ removeCopiedSubDirsAndFiles(hashToDirectoryPath, hashToFilePath, it) }
	}
}
