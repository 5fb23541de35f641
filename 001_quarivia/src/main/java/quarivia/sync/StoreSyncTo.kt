package quarivia.sync

import org.jetbrains.exposed.sql.Transaction

internal class StoreSyncTo(
    private val engine: SyncEngine,
    private val syncTo: String,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        engine.syncConnectionEntity.syncTo = syncTo
    }
}
