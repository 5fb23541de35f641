package quarivia.core.space.persistence

/** Storage a space takes: its content plus the stored metadata of its files and directories. */
class StorageUsageCalculator {

    // Rough json sizes of FileMetadata and DirectoryMetadata, as PersistingSpaceBackend estimates them
    private val avgFileBytes = 500L
    private val avgDirectoryBytes = 1300L

    fun getUsedStorage(filesTotal: Int, directoriesTotal: Int, contentSizeTotal: Long): Long =
        contentSizeTotal + filesTotal * avgFileBytes + directoriesTotal * avgDirectoryBytes
}
