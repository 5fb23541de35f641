/*
 * Suspending block for runBlocking that returns the sync connections from the app context's
 * manager and does not use the given scope.
 */
package quarivia.client.cli

import kotlinx.coroutines.CoroutineScope
import quarivia.client.util.ClientInitUtil
import quarivia.sync.syncconnection.SyncConnection

internal class ListAndCheckSyncConnections : suspend (CoroutineScope) -> List<SyncConnection> {
    override suspend fun invoke(scope: CoroutineScope): List<SyncConnection> {
        return ClientInitUtil.appContext.syncConnectionManager.listAndCheckSyncConnections()
    }
}
