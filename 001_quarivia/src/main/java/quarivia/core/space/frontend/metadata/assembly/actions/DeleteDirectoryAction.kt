/*
 * Removes one subdirectory from its parent's listing in a metadata assembly by rewriting the
 * parent through updateDirectory, passing deleteEmptyDirectories along unchanged.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.util.error.NotFoundException

class DeleteDirectoryAction(
    val path: DirectoryPath,
    private val deleteEmptyDirectories: Boolean = false
) : AssemblyAction {
    private val log = PicologLogger.create(DeleteDirectoryAction::class.qualifiedName!!)

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Deleting directory at path '$path'")
        assembly.updateDirectory(path.parentDir(), deleteEmptyDirectories) { dirTemplate, _ ->
            val directories = dirTemplate.directories.map { assembly.getDirectory(it) }
            // Each child is loaded by hash and matched by name; with no match a NotFoundException
            // is thrown, otherwise the parent is rebuilt minus only that hash.
            val metadata = directories
                .firstOrNull { it.name == path.name }
                ?: throw NotFoundException("Directory '$path' not found")
            dirTemplate.copy(directories = dirTemplate.directories - metadata.hash)
        }
    }
}
