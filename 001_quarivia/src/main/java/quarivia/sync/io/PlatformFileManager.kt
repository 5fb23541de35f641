/*
 * Declares the per-platform file operations and chooses an implementation at runtime from the
 * simple class name of the default file system.
 */
package quarivia.sync.io

import java.nio.file.FileSystems
import java.nio.file.Path
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

interface PlatformFileManager {

    fun applyParentOwner(file: Path)

    fun getHomeDir(): Path

    fun readFileSummary(file: Path): FileAttributes

    fun readFileSummaryOrNull(file: Path): FileAttributes?

    fun setFileExecutable(file: Path, enabled: Boolean)

    fun setFileWritable(file: Path, enabled: Boolean)

    companion object {
        // Each call creates a new manager; a file system other than the Linux or Windows one
        // throws UnsupportedOperationException.
        fun getInstance(): PlatformFileManager {
            val fileSystemId = FileSystems.getDefault()::class.simpleName
            return when(fileSystemId) {
                "LinuxFileSystem" -> LinuxFileManager()
                "WindowsFileSystem" -> WindowsFileManager()
                else -> throw UnsupportedOperationException("File system $fileSystemId is unsupported")
            }
        }
    }
}
