/*
 * Suspending step that puts a directory, with an optional owner, into the transaction's assembly,
 * commits when auto-commit is on, and returns that directory's metadata.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.metadata.assembly.actions.PutDirectoryAction
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata

internal class PutDirectoryStep(
    private val path: DirectoryPath,
    private val owner: Int?,
    private val transaction: SpaceTransaction
) : suspend (CoroutineScope) -> DirectoryMetadata {
    override suspend fun invoke(scope: CoroutineScope): DirectoryMetadata {
        PutDirectoryAction(path, owner).execute(transaction.assembly)
        if (transaction.autoCommit)
            transaction.commit()
        // The lookup runs after any commit, so it reads the assembly as the commit left it.
        return transaction.assembly.finder().findDirectoryByPath(path)
    }
}
