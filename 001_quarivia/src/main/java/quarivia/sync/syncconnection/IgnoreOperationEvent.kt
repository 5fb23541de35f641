package quarivia.sync.syncconnection

import quarivia.sync.SyncEngineEvent

/**
 * Event handler that ignores every event.
 */
internal object IgnoreOperationEvent : (SyncEngineEvent) -> Unit {
    override fun invoke(event: SyncEngineEvent) {
    }
}
