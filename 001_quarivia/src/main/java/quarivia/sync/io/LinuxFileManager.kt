/*
 * Implements the platform file operations through POSIX attributes: copying the parent directory's
 * owner and group onto a file, locating the home directory, summarising a file's modification time
 * in milliseconds, size and owner execute and write bits, and toggling those two bits. Both
 * permission setters share one helper that reads the current set and writes it back only when the
 * bit changes.
 */
package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

class LinuxFileManager : PlatformFileManager {

    override fun applyParentOwner(file: Path) {
        // The file's view does not follow links, so a symbolic link itself gets the owner, while
        // the parent's attributes are read following links.
        val fileView = Files.getFileAttributeView(file, PosixFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)

        val parentAttributes = Files.readAttributes(file.parent, PosixFileAttributes::class.java)
        fileView.setOwner(parentAttributes.owner())
        fileView.setGroup(parentAttributes.group())
    }

    override fun getHomeDir(): Path {
        val homeDir = System.getenv("HOME") ?: "/root"
        return Paths.get(homeDir)
    }

    override fun readFileSummary(file: Path): FileAttributes {
        val fileAttributes = Files.readAttributes(file, PosixFileAttributes::class.java)
        val permissions = fileAttributes.permissions()
        return FileAttributes(
            fileAttributes.lastModifiedTime().toMillis(), fileAttributes.size(),
            permissions.contains(PosixFilePermission.OWNER_EXECUTE), permissions.contains(PosixFilePermission.OWNER_WRITE)
        )
    }

    /**
     * Only a missing file becomes null; other I/O errors still propagate.
     */
    override fun readFileSummaryOrNull(file: Path): FileAttributes? {
        return try {
            readFileSummary(file)
        } catch (e: NoSuchFileException) {
            null
        }
    }

    override fun setFileExecutable(file: Path, enabled: Boolean) {
        setPosixFilePermission(file, PosixFilePermission.OWNER_EXECUTE, enabled)
    }

    override fun setFileWritable(file: Path, enabled: Boolean) {
        setPosixFilePermission(file, PosixFilePermission.OWNER_WRITE, enabled)
    }

    /**
     * Writes nothing when the bit already has the requested state; for example, enabling
     * OWNER_EXECUTE on an rwx------ file leaves it untouched.
     */
    fun setPosixFilePermission(file: Path, permission: PosixFilePermission, enabled: Boolean) {
        val permissions = Files.getPosixFilePermissions(file)
        if (enabled) {
            if (!permissions.contains(permission)) {
                permissions.add(permission)
                Files.setPosixFilePermissions(file, permissions)
            }
        } else {
            if (permissions.contains(permission)) {
                permissions.remove(permission)
                Files.setPosixFilePermissions(file, permissions)
            }
        }
    }
}
