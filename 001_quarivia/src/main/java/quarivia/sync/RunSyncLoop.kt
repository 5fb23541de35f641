package quarivia.sync

import kotlinx.coroutines.CoroutineScope

internal class RunSyncLoop(
    private val engine: SyncEngine,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.syncLoop()
    }
}
