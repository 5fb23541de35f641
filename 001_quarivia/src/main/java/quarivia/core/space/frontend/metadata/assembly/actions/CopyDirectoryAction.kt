/*
 * Copies a directory inside a MetadataAssembly: it looks up the source, requires a versioned space
 * and a free destination, then writes the destination through updateDirectory. The new directory
 * reuses the source's child directories, files and owner, and records the source hash as its
 * ancestor.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.util.error.FailedPreconditionException

/**
 * Copy a directory from a source location to a destination location.
 *
 * @param sourcePath The [sourcePath].
 * @param destinationPath The [destinationPath]
 *
 * @throws UnsupportedOperationException Copy not allowed for unversioned spaces
 * @throws FailedPreconditionException Destination directory already exists
 */
class CopyDirectoryAction(
    private val sourcePath: DirectoryPath,
    private val destinationPath: DirectoryPath
) : AssemblyAction {

    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.CopyDirectoryAction")

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Copying directory from '$sourcePath' to '$destinationPath'")

        // The source is looked up before the versioned check, so any failure from this lookup
        // surfaces ahead of the unversioned-space error.
        val srcDir = assembly.finder().findDirectoryByPath(sourcePath)

        if (!assembly.spaceConfig.versioned) {
            throw UnsupportedOperationException("Copy not allowed for unversioned spaces")
        }

        // A missing destination is the expected case; an existing directory stops the copy instead
        // of being overwritten.
        if (assembly.finder().findDirectoryByPathOrNull(destinationPath) != null) {
            throw FailedPreconditionException("Destination directory '$destinationPath' already exists")
        }

        // Only these four fields replace the template's values; because unversioned spaces were
        // rejected above, ancestor always gets the source hash.
        assembly.updateDirectory(destinationPath) { dirTemplate, _ ->
            dirTemplate.copy(
                directories = srcDir.directories,
                files = srcDir.files,
                owner = srcDir.owner,
                ancestor = if (assembly.spaceConfig.versioned) srcDir.hash else null
            )
        }
    }
}
