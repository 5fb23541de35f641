/*
 * Suspending step that puts a file described by FileInformation into the transaction's assembly,
 * commits when auto-commit is on, and returns the file's metadata.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.actions.PutFileAction
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata

internal class PutFileStep(
    private val path: FilePath,
    private val fileInfo: FileInformation,
    private val transaction: SpaceTransaction
) : suspend (CoroutineScope) -> FileMetadata {
    override suspend fun invoke(scope: CoroutineScope): FileMetadata {
        PutFileAction(path, fileInfo).execute(transaction.assembly)
        if (transaction.autoCommit)
            transaction.commit()
        // The lookup runs after any commit, so it reads the assembly as the commit left it.
        return transaction.assembly.finder().findFileByPath(path)
    }
}
