/*
 * Carries out file operations on Windows through NIO attribute views. It copies a file's owner
 * from its parent directory, builds the home directory from environment variables, reads DOS
 * attributes into a FileAttributes summary and toggles the read-only flag. readFileSummaryOrNull
 * wraps readFileSummary so that a missing file gives null. Setting the executable flag always
 * throws.
 */
package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.DosFileAttributes

import org.slf4j.LoggerFactory

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

class WindowsFileManager : PlatformFileManager {

    private val log = LoggerFactory.getLogger(javaClass)

    override fun applyParentOwner(file: Path) {
        val fileView = Files.getFileAttributeView(file, AclFileAttributeView::class.java)
        val parentView = Files.getFileAttributeView(file.parent, AclFileAttributeView::class.java)
        // The file's owner is set to its parent directory's owner, so file needs a parent.
        fileView.owner = parentView.owner
    }

    override fun getHomeDir(): Path {
        // Joins drive and path, so C: plus \Users\x gives C:\Users\x.
        val homePath = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH")
        return Paths.get(homePath)
    }

    override fun readFileSummary(file: Path): FileAttributes {
        val fileAttributes: DosFileAttributes = Files.readAttributes(file, DosFileAttributes::class.java)
        // Writable is passed as the inverse of the DOS read-only flag.
        return FileAttributes(
                fileAttributes.lastModifiedTime().toMillis(),
                fileAttributes.size(),
                null,
                !fileAttributes.isReadOnly
        )
    }

    override fun readFileSummaryOrNull(file: Path): FileAttributes? {
        try {
            return readFileSummary(file)
        } catch (e: NoSuchFileException) {
            return null
        }
    }

    override fun setFileExecutable(file: Path, enabled: Boolean) {
        throw UnsupportedOperationException("File executable attribute is not supported")
    }

    override fun setFileWritable(file: Path, enabled: Boolean) {
        log.debug("Setting file $file to readonly=${!enabled}")
        // Read-only is the inverse of enabled.
        Files.getFileAttributeView(file, DosFileAttributeView::class.java).setReadOnly(!enabled)
    }
}
