package quarivia.sync.syncconnection

import quarivia.sync.SyncEngineEvent

/**
 * Event handler that ignores every event.
 */
internal object SyncConnectionOperationsClosure : (SyncEngineEvent) -> Unit {
    override fun invoke(it: SyncEngineEvent) {
    }
}
