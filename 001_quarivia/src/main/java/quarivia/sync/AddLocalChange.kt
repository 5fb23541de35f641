package quarivia.sync

// Reference to SyncEngine.addChange bound to the given engine
internal class AddLocalChange(
    private val engine: SyncEngine,
) : (SyncEngine.LocalChange) -> Unit {
    override fun invoke(change: SyncEngine.LocalChange) {
        engine.addChange(change)
    }
}
