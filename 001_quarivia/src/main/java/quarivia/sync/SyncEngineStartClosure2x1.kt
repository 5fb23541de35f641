package quarivia.sync

import kotlinx.coroutines.CoroutineScope

internal class SyncEngineStartClosure2x1(
    private val engine: SyncEngine,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        engine.syncLoop()
    }
}
