/*
 * Removes one file entry from its parent directory's listing in a metadata assembly by rewriting
 * the parent through updateDirectory, also passing the deletion flag and a date.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.millisNowUtc

class DeleteFileAction(
    private val path: FilePath,
    private val deleteEmptyDirectories: Boolean = false,
    private val date: Long = millisNowUtc()
) : AssemblyAction {
    private val log = PicologLogger.create(DeleteFileAction::class.qualifiedName!!)

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Deleting file '$path'")
        assembly.updateDirectory(path.parentDir(), deleteEmptyDirectories, date) { dirTemplate, _ ->
            val files = dirTemplate.files.map { assembly.getFile(it) }
            // A missing name throws NotFoundException instead of leaving the parent unchanged.
            val metadata = files
                .firstOrNull { it.name == path.name }
                ?: throw NotFoundException("File '$path' not found")
            dirTemplate.copy(files = dirTemplate.files - metadata.hash)
        }
    }
}
