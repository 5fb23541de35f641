package quarivia.sync

internal object IgnoreSyncEngineEvent : (SyncEngineEvent) -> Unit {
    override fun invoke(event: SyncEngineEvent) {
        // do nothing
    }
}
