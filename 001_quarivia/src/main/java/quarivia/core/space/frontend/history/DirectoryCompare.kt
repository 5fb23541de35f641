/*
 * Computes the difference between two directory trees whose files and subdirectories are listed by
 * hash, loading each entry's metadata through MetadataProvider. compareDirectories seeds the
 * result collections with the two roots. It then hands method references to those mutable
 * collections into the recursive collectDirectoryDiff, which reports each added or removed file
 * and subdirectory along with the path where it sits. The recursion descends only into
 * subdirectories whose hash differs between the two sides. The collected data is returned as
 * read-only copies in a DirectoryDiff.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException

class DirectoryCompare(private val metadataProvider: MetadataProvider) {
    /**
     * The path maps cover entries from both sides; if the same hash is recorded twice, the map
     * keeps whichever path was written last.
     */
    class DirectoryDiff(
        val hashToDirectoryPath: Map<String, DirectoryPath>,
        val hashToFilePath: Map<String, FilePath>,
        val newFileMetadata: Set<FileMetadata>,
        val deletedFileMetadata: Set<FileMetadata>,
        val newDirectoryMetadata: Set<DirectoryMetadata>,
        val deletedDirectoryMetadata: Set<DirectoryMetadata>,
    )

    /**
     * With a null oldDir, every file and subdirectory reachable from newDir is reported as new.
     */
    suspend fun compareDirectories(
        newDir: DirectoryMetadata,
        oldDir: DirectoryMetadata?,
    ): DirectoryDiff {
        val newFileMetadata = mutableSetOf<FileMetadata>()
        val deletedFileMetadata = mutableSetOf<FileMetadata>()
        val newDirectoryMetadata = mutableSetOf<DirectoryMetadata>()
        val deletedDirectoryMetadata = mutableSetOf<DirectoryMetadata>()

        val hashToFilePath = mutableMapOf<String, FilePath>()
        val hashToDirectoryPath = mutableMapOf<String, DirectoryPath>()
        /**
         * The roots are recorded here under their bare names, because collectDirectoryDiff records
         * only the children it finds.
         */
        hashToDirectoryPath += newDir.hash to DirectoryPath(newDir.name)
        newDirectoryMetadata.add(newDir)

        if (oldDir != null) {
            hashToDirectoryPath += oldDir.hash to DirectoryPath(oldDir.name)
            deletedDirectoryMetadata += oldDir
        }

        /**
         * Method references let the recursion append to these collections directly; the starting
         * path "" makes a root with an empty name resolve to the root path itself.
         */
        collectDirectoryDiff(
            path = DirectoryPath(""),
            newDir = newDir,
            oldDir = oldDir,
            hashToDirectoryPath::put,
            hashToFilePath::put,
            newFileMetadata::add,
            deletedFileMetadata::add,
            newDirectoryMetadata::add,
            deletedDirectoryMetadata::add,
        )

        /**
         * toMap and toSet copy the mutable collections, so the returned DirectoryDiff holds its
         * own snapshots.
         */
        return DirectoryDiff(
            hashToDirectoryPath.toMap(),
            hashToFilePath.toMap(),
            newFileMetadata.toSet(),
            deletedFileMetadata.toSet(),
            newDirectoryMetadata.toSet(),
            deletedDirectoryMetadata.toSet(),
        )
    }

    private suspend fun collectDirectoryDiff(
        path: DirectoryPath,
        newDir: DirectoryMetadata?,
        oldDir: DirectoryMetadata?,
        hashToDirPath: (String, DirectoryPath) -> Unit,
        hashToFilePath: (String, FilePath) -> Unit,
        newFileMetadata: (FileMetadata) -> Unit,
        deletedFileMetadata: (FileMetadata) -> Unit,
        newDirectoryMetadata: (DirectoryMetadata) -> Unit,
        deletedDirectoryMetadata: (DirectoryMetadata) -> Unit,
    ) {
        // minus drops every hash that is present on the other side, so new files [a, b] and old
        // files [b, c] give new [a] and deleted [c]; a null side counts as empty.
        val newFileHashes = newDir?.files?.minus(oldDir?.files ?: emptyList()) ?: emptyList()
        val deletedFileHashes = oldDir?.files?.minus(newDir?.files ?: emptyList()) ?: emptyList()
        // A subdirectory whose hash is in both lists is dropped here, so its whole subtree is
        // never visited.
        val newDirectoryHashes = newDir?.directories?.minus(oldDir?.directories ?: emptyList()) ?: emptyList()
        val deletedDirectoryHashes = oldDir?.directories?.minus(newDir?.directories ?: emptyList()) ?: emptyList()

        val newFiles = newFileHashes.map { metadataProvider.getFile(it) }
        // A deleted file that the provider cannot find fails the whole comparison with
        // NotFoundException instead of being left out.
        val deletedFiles = deletedFileHashes.map { metadataProvider.getFileOrNull(it) ?: throw NotFoundException("Deleted file $it not found") }

        val newDirectories = newDirectoryHashes.map { metadataProvider.getDirectory(it) }
        val deletedDirectories = deletedDirectoryHashes.map { metadataProvider.getDirectory(it) }

        // An empty name maps to the root path; otherwise the directory's path is its name resolved
        // under the parent path.
        val newDirPath = newDir?.let {
            if (it.name.isEmpty()) DirectoryPath("")
            else path.resolveSubdir(it.name)
        }
        val oldDirPath = oldDir?.let {
            if (it.name.isEmpty()) DirectoryPath("")
            else path.resolveSubdir(it.name)
        }

        for (file in newFiles) {
            val hash = file.hash
            // newFiles is empty whenever newDir is null, so the non-null assertion is reached only
            // when newDirPath exists; the same holds for the deleted side below.
            hashToFilePath(hash, newDirPath!!.resolveFile(file.name))
            newFileMetadata(file)
        }

        for (file in deletedFiles) {
            val hash = file.hash
            hashToFilePath(hash, oldDirPath!!.resolveFile(file.name))
            deletedFileMetadata(file)
        }

        // Keyed by path so the loops below can pair a new subdirectory with a deleted one at the
        // same location.
        val pathToNewDirectory = mutableMapOf<DirectoryPath, DirectoryMetadata>()

        for (dir in newDirectories) {
            val subdirPath = newDirPath!!.resolveSubdir(dir.name)
            pathToNewDirectory[subdirPath] = dir

            hashToDirPath(dir.hash, subdirPath)
            newDirectoryMetadata(dir)
        }

        val pathToDeletedDirectory = mutableMapOf<DirectoryPath, DirectoryMetadata>()

        for (dir in deletedDirectories) {
            val subdirPath = oldDirPath!!.resolveSubdir(dir.name)
            pathToDeletedDirectory[subdirPath] = dir

            hashToDirPath(dir.hash, subdirPath)
            deletedDirectoryMetadata(dir)
        }

        // Subdirectories are paired by path so a changed subdirectory is compared against its old version
        for ((subdirPath, newSubdir) in pathToNewDirectory) {
            // The parent path is passed, and the callee resolves the child's own name onto it,
            // which rebuilds subdirPath.
            collectDirectoryDiff(
                newDirPath!!,
                newSubdir,
                pathToDeletedDirectory[subdirPath],
                hashToDirPath,
                hashToFilePath,
                newFileMetadata,
                deletedFileMetadata,
                newDirectoryMetadata,
                deletedDirectoryMetadata,
            )
        }

        // A deleted subdirectory with no new counterpart at its path is walked with a null new
        // side, so all of its contents are reported as deleted.
        for ((subdirPath, deletedSubdir) in pathToDeletedDirectory) {
            collectDirectoryDiff(
                oldDirPath!!,
                pathToNewDirectory[subdirPath],
                deletedSubdir,
                hashToDirPath,
                hashToFilePath,
                newFileMetadata,
                deletedFileMetadata,
                newDirectoryMetadata,
                deletedDirectoryMetadata,
            )
        }
    }
}
