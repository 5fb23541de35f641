/*
 * Suspending step that applies a DeleteDirectoryAction for one directory path to the transaction's
 * assembly, then commits at once when the transaction is set to auto-commit.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.metadata.assembly.actions.DeleteDirectoryAction
import quarivia.core.space.frontend.path.DirectoryPath

internal class DeleteDirectoryStep(
    private val path: DirectoryPath,
    private val transaction: SpaceTransaction
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DeleteDirectoryAction(path).execute(transaction.assembly)
        if (transaction.autoCommit)
            transaction.commit()
    }
}
