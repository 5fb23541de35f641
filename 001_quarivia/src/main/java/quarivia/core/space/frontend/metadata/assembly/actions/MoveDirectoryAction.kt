package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.millisNowUtc

/**
 * Moves a directory from one place to another. If [deleteEmptyDirectories] is set, then
 * any empty folders remaining after the move will be deleted.
 */
class MoveDirectoryAction(
    private val sourcePath: DirectoryPath,
    private val destinationPath: DirectoryPath,
    private val deleteEmptyDirectories: Boolean = false
) : AssemblyAction {
    private val log = PicologLogger.create(javaClass.name)

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Moving directory from '$sourcePath' to '$destinationPath'")
        val srcDir = assembly.finder().findDirectoryByPath(sourcePath)
        val existing = assembly.finder().findDirectoryByPathOrNull(destinationPath)
        if (existing != null) {
            throw FailedPreconditionException("Destination directory '$destinationPath' already exists")
        }
        val date = millisNowUtc()
        val path = sourcePath.parentDir()

        // Remove the source directory from its parent
        assembly.updateDirectory(path, deleteEmptyDirectories, date) { dirTemplate, _ ->
            dirTemplate.copy(directories = dirTemplate.directories.minus(srcDir.hash))
        }

        // Put the new directory with the corresponding contents from the source directory
        assembly.updateDirectory(destinationPath, date = date) { dirTemplate, _ ->
            val versionedHash = if (assembly.spaceConfig.versioned) srcDir.hash else null
            dirTemplate.copy(
                directories = srcDir.directories,
                files = srcDir.files,
                owner = srcDir.owner,
                ancestor = versionedHash
            )
        }
    }
}
