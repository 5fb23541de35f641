package quarivia.sync

internal object SyncEngineClosure : (SyncEngineEvent) -> Unit {
    override fun invoke(event: SyncEngineEvent) {
        // do nothing
    }
}
