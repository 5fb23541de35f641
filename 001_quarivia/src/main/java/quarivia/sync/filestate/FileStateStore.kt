package quarivia.sync.filestate

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/**
 * Stores the state of each synchronized file. Paths are relative to the local directory, separated by forward slashes.
 */
interface FileStateStore {
    fun delete(path: String)

    fun deleteAll()

    fun find(path: String): FileState?

    /**
     * Returns every directory that holds at least one stored file
     */
    fun findAllDirectories(): List<String>

    /**
     * Returns the files in [dirPath], and in its sub directories too if [deep] is set
     */
    fun findFilesByDirectory(dirPath: String, deep: Boolean): List<FileState>

    fun insertOrUpdate(path: String, fileHash: String, contentHash: String, fileAttributes: FileAttributes)
}
