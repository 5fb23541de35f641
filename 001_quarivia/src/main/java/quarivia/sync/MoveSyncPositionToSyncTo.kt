package quarivia.sync

import org.jetbrains.exposed.sql.Transaction

internal class MoveSyncPositionToSyncTo(
    private val engine: SyncEngine,
    private val syncTo: String,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        engine.syncConnectionEntity.syncPosition = syncTo
    }
}
