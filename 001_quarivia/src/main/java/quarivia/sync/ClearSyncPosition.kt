package quarivia.sync

import org.jetbrains.exposed.sql.Transaction

internal class ClearSyncPosition(
    private val engine: SyncEngine,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        engine.syncConnectionEntity.syncPosition = null
    }
}
