/*
 * Rebase squashes every commit above a base commit into one commit numbered baseCommitId + 1.
 * squashDir walks the tree down from the current root. It rewrites newer directories and files
 * with that commit id and an ancestor at or below the base, while six collector callbacks fill
 * lists of committed, added and dereferenced metadata. The new root goes last into the committed
 * dirs, a Commit is built and verified against the root's ancestor, and dereferenced entries
 * absent from that commit are gathered as garbage.
 */
package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.nowUtc

class RebaseService(private val metadataProvider: MetadataProvider) {
    private val log = PicologLogger.create(this::class.qualifiedName!!)

    suspend fun rebase(currentRootDir: DirectoryMetadata, baseCommitId: Int): RebaseResult {
        // The check is strict: a root at commit 5 with base 5 fails, since there would be nothing
        // to squash.
        require(currentRootDir.commitId > baseCommitId) { "Current rootDir commitId ${currentRootDir.commitId} must be above baseCommitId $baseCommitId" }

        val time = nowUtc()

        val commitDirs = mutableListOf<DirectoryMetadata>()
        val commitFiles = mutableListOf<FileMetadata>()
        val addDirs = mutableListOf<DirectoryMetadata>()
        val addFiles = mutableListOf<FileMetadata>()
        val derefDirs = mutableListOf<DirectoryMetadata>()
        val derefFiles = mutableListOf<FileMetadata>()

        // Each collector wraps one of the lists above, so squashDir's traversal fills them as a
        // side effect instead of returning them.
        val newRoot = squashDir(
            currentRootDir,
            baseCommitId,
            CollectCommitDir(commitDirs),
            CollectCommitFile(commitFiles),
            CollectAddedDir(addDirs),
            CollectAddedFile(addFiles),
            CollectDerefDir(derefDirs),
            CollectDerefFile(derefFiles))
        // The root is appended only after its whole subtree has been committed, so it is the last
        // directory in the list.
        commitDirs.add(newRoot)

        // Reversing puts the new root first in the commit's directory list.
        val newCommit = Commit(directories = commitDirs.reversed(), files = commitFiles.toList())
        // verify receives the directory the new root points back to, or null when the new root has
        // no ancestor.
        newCommit.verify(newRoot.ancestor?.let { metadataProvider.getDirectory(it) })

        val garbage = collectGarbage(newCommit, derefDirs, derefFiles)

        log.debug("Rebase completed in ${nowUtc() - time}")

        // Added items come first and garbage removals follow, files before dirs in each pair.
        return RebaseResult(addFiles, addDirs, garbage.removeFiles, garbage.removeDirs, newCommit)
    }

    // Collapses all commits above baseCommitId into a single commit baseCommitId + 1
    private suspend fun squashDir(
        dir: DirectoryMetadata,
        baseCommitId: Int,
        commitDir: (DirectoryMetadata) -> Unit,
        commitFile: (FileMetadata) -> Unit,
        addDir: (DirectoryMetadata) -> Unit,
        addFile: (FileMetadata) -> Unit,
        derefDir: (DirectoryMetadata) -> Unit,
        derefFile: (FileMetadata) -> Unit
    ): DirectoryMetadata =
        if (dir.commitId > baseCommitId + 1) {

            // Only subdirectories newer than the base are squashed: with base 3, a subdir at
            // commit 5 is rewritten to 4, while one at commit 3 keeps its hash unchanged.
            val directories = dir.directories.map { metadataProvider.getDirectory(it) }.map { subDir ->
                if (subDir.commitId > baseCommitId) {
                    val newDir = squashDir(subDir, baseCommitId, commitDir, commitFile, addDir, addFile, derefDir, derefFile)
                    // commitDir runs after the recursive call returns, so a subdirectory's own
                    // descendants are collected before it.
                    commitDir.invoke(newDir)
                    newDir.hash
                } else {
                    subDir.hash
                }
            }

            val files = dir.files.map { metadataProvider.getFile(it) }.map { file ->
                if (file.commitId > baseCommitId) {
                    val newFile = squashFile(file, baseCommitId, addFile, derefFile)
                    commitFile.invoke(newFile)
                    newFile.hash
                } else {
                    file.hash
                }
            }

            val commitId = baseCommitId + 1
            val ancestor = findDirAncestor(dir, baseCommitId, derefDir)
            // Sorting the child hashes makes the listing independent of traversal order; only
            // rewritten dirs reach addDir.
            dir.copy(directories = directories.sorted(), files = files.sorted(), ancestor = ancestor, commitId = commitId).also { addDir.invoke(it) }

        } else if (dir.commitId == baseCommitId + 1) {
            // A dir already at baseCommitId + 1 needs no rewrite: it and its same-commit children
            // are committed as they stand and never reported as added.
            commitChildrenRecursively(dir, commitDir, commitFile)

                dir

        } else {
            // Reached only when dir.commitId is at or below baseCommitId.
            throw IllegalArgumentException("dir is older than base commit")
        }

    private suspend fun squashFile(
        file: FileMetadata,
        baseCommitId: Int,
        addFile: (FileMetadata) -> Unit,
        derefFile: (FileMetadata) -> Unit
    ): FileMetadata {
        return if (file.commitId > baseCommitId + 1) {

            val commitId = baseCommitId + 1
            val ancestor = findFileAncestor(file, baseCommitId, derefFile)
            file.copy(ancestor = ancestor, commitId = commitId).also { addFile.invoke(it) }

        } else if (file.commitId == baseCommitId + 1) {
            // Already at the target commit, so it is committed unchanged and not passed to
            // addFile.
            file
        } else {
            throw IllegalArgumentException("file is older than base commit")
        }
    }

    // Walks the ancestor chain, dereferencing each visited dir, until one at or below the base commit is found
    private suspend fun findDirAncestor(dir: DirectoryMetadata, baseCommitId: Int, derefDir: (DirectoryMetadata) -> Unit): String? {
        // The first call dereferences dir itself. With dir at 6, ancestors at 5 then 3, and base
        // 3, dirs 6 and 5 are dereferenced and the hash of the commit-3 dir is returned.
        var ancestorDir = getDirAncestor(derefDir, dir)
        while (ancestorDir != null) {
            if (ancestorDir.commitId <= baseCommitId) {
                return ancestorDir.hash
            }
            ancestorDir = getDirAncestor(derefDir, ancestorDir)
        }
        // The chain ended without reaching the base, so the squashed dir gets no ancestor.
        return null
    }

    /**
     * Mirrors findDirAncestor for files, dereferencing the starting file and each newer ancestor
     * visited.
     */
    private suspend fun findFileAncestor(file: FileMetadata, baseCommitId: Int, derefFile: (FileMetadata) -> Unit): String? {
        var ancestorFile = getFileAncestor(derefFile, file)
        while (ancestorFile != null) {
            if (ancestorFile.commitId <= baseCommitId) {
                return ancestorFile.hash
            }
            ancestorFile = getFileAncestor(derefFile, ancestorFile)
        }
        return null
    }

    private suspend fun commitChildrenRecursively(dir: DirectoryMetadata, commitDir: (DirectoryMetadata) -> Unit, commitFile: (FileMetadata) -> Unit) {
        // Only children sharing dir's commitId are committed and descended into; older children
        // stay referenced by hash alone.
        dir.directories.map { metadataProvider.getDirectory(it) }.filter { it.commitId == dir.commitId }.forEach {
            commitDir.invoke(it)
            commitChildrenRecursively(it, commitDir, commitFile)
        }

        dir.files.map { metadataProvider.getFile(it) }.filter { it.commitId == dir.commitId }.forEach {
            commitFile.invoke(it)
        }
    }

    class GarbageCollectionResult(val removeDirs: List<DirectoryMetadata>, val removeFiles: List<FileMetadata>)

    /**
     * Hash sets let membership in the new commit be tested per entry without rescanning the commit
     * lists.
     */
    private suspend fun collectGarbage(newCommit: Commit, derefDirs: List<DirectoryMetadata>, derefFiles: List<FileMetadata>): GarbageCollectionResult {
        val newCommitFiles = newCommit.files.map { it.hash }.toSet()
        val newCommitDirs = newCommit.directories.map { it.hash }.toSet()

        val removeDirs = mutableSetOf<DirectoryMetadata>()
        val removeFiles = mutableSetOf<FileMetadata>()

        derefDirs.forEach {
            collectGarbageProcessDir(
                newCommitDirs,
                removeDirs,
                newCommit,
                newCommitFiles,
                removeFiles,
                it
            )
        }

        derefFiles.forEach {
            collectGarbageProcessFile(newCommitFiles, removeFiles, it)
        }

        return GarbageCollectionResult(removeDirs.toList(), removeFiles.toList())
    }

    /**
     * The dir is dereferenced before its ancestor is looked up, so every step of a chain walk
     * marks the node it leaves.
     */
    internal suspend fun getDirAncestor(derefDir: (DirectoryMetadata) -> Unit, dir: DirectoryMetadata): DirectoryMetadata? {
        derefDir.invoke(dir)
        return dir.ancestor?.let { metadataProvider.getDirectoryOrNull(it) }
    }

    internal suspend fun getFileAncestor(derefFile: (FileMetadata) -> Unit, file: FileMetadata): FileMetadata? {
        derefFile.invoke(file)
        return file.ancestor?.let { metadataProvider.getFileOrNull(it) }
    }

    private fun collectGarbageProcessFile(newCommitFiles: Set<String>, removeFiles: MutableSet<FileMetadata>, file: FileMetadata) {
        if (!newCommitFiles.contains(file.hash) && !removeFiles.contains(file)) {
            removeFiles.add(file)
        }
    }

    private suspend fun collectGarbageProcessDir(
        newCommitDirs: Set<String>,
        removeDirs: MutableSet<DirectoryMetadata>,
        newCommit: Commit,
        newCommitFiles: Set<String>,
        removeFiles: MutableSet<FileMetadata>,
        dir: DirectoryMetadata
    ) {
        // Skips dirs kept by the new commit or already visited, which also stops repeated descent
        // into shared subtrees.
        if (newCommitDirs.contains(dir.hash) || removeDirs.contains(dir)) {
            return
        }

        removeDirs.add(dir)

        // Only children at or above the new commit's commitId are followed; older children are
        // left out of the removal walk.
        dir.directories.map { metadataProvider.getDirectory(it) }.filter { it.commitId >= newCommit.commitId }.forEach {
            collectGarbageProcessDir(
                newCommitDirs,
                removeDirs,
                newCommit,
                newCommitFiles,
                removeFiles,
                it
            )
        }

        // Files of a removed dir are dropped under the same commitId rule unless the new commit
        // still lists their hash.
        dir.files.map { metadataProvider.getFile(it) }.filter { it.commitId >= newCommit.commitId }.forEach {
            collectGarbageProcessFile(newCommitFiles, removeFiles, it)
        }
    }
}
