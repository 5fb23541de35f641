/*
 * Records a directory at a path in the metadata assembly, setting its owner when one is given and
 * otherwise keeping the owner its directory template already has.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath

/**
 * Puts a directory at a given path.
 */
class PutDirectoryAction(val path: DirectoryPath, val owner: Int? = null) : AssemblyAction {
    private val log = PicologLogger.create(javaClass.name)

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Putting directory at path '$path'")
        assembly.updateDirectory(path) { dirTemplate, _ ->
            val newOwner = owner ?: dirTemplate.owner
            // Only the owner is replaced; every other template field carries over unchanged.
            dirTemplate.copy(owner = newOwner)
        }
    }
}
