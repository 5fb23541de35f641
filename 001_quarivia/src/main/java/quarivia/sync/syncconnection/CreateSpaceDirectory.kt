package quarivia.sync.syncconnection

import kotlinx.coroutines.CoroutineScope

import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata

/**
 * Creates the space directory [spaceDir] of a new sync connection in the space [spaceId].
 */
internal class CreateSpaceDirectory(
    private val manager: SyncConnectionManager,
    private val spaceId: Int,
    private val spaceDir: String,
) : suspend (CoroutineScope) -> DirectoryMetadata {
    override suspend fun invoke(scope: CoroutineScope): DirectoryMetadata {
        val tx = manager.spaceFrontendService.startTransaction(spaceId)
        val path = DirectoryPath.legacy(spaceDir)
        return tx.putDirectory(path)
    }
}
