package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.util.millisNowUtc

/**
 * Moves a file from one place to another. If [allowReplaceExisting] is set, then
 * any existing file in the destination will be replaced. If [deleteEmptyDirectories]
 * is set, then any empty folders remaining after the move will be deleted.
 */
class MoveFileAction(
    private val sourcePath: FilePath,
    private val destinationPath: FilePath,
    private val allowReplaceExisting: Boolean = false,
    private val deleteEmptyDirectories: Boolean = false
) : AssemblyAction {
    private val log = PicologLogger.create(javaClass.name)

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Moving file from '$sourcePath' to '$destinationPath'")
        val srcFile = assembly.finder().findFileByPath(sourcePath)
        val date = millisNowUtc()
        PutFileAction(
            destinationPath,
            FileInformation.fromFileMetadata(srcFile),
            allowReplaceExisting,
            if (assembly.spaceConfig.versioned) srcFile.hash else null,
            date
        ).execute(assembly)
        DeleteFileAction(sourcePath, deleteEmptyDirectories, date).execute(assembly)
    }
}
