package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath

/**
 * Copy a file from a source location to a destination location.
 *
 * @param sourcePath The [sourcePath].
 * @param destinationPath The [destinationPath]
 * @param allowReplaceExisting Should we allow to replace an existing file
 *
 * @throws UnsupportedOperationException Copy not allowed for unversioned spaces
 */
class CopyFileAction(
    private val sourcePath: FilePath,
    private val destinationPath: FilePath,
    private val allowReplaceExisting: Boolean = false
) : AssemblyAction {

    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.CopyFileAction")

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Copying file from '$sourcePath' to '$destinationPath'")

        val srcFile = assembly.finder().findFileByPath(sourcePath)

        if (!assembly.spaceConfig.versioned) {
            throw UnsupportedOperationException("Copy not allowed for unversioned spaces")
        }


        PutFileAction(
            destinationPath,
            FileInformation.fromFileMetadata(srcFile),
            allowReplaceExisting,
            ancestor = if (assembly.spaceConfig.versioned) srcFile.hash else null
        ).execute(assembly)
    }
}
