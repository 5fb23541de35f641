package quarivia.sync

import org.jetbrains.exposed.sql.Transaction

internal class NextSyncIndex(
    private val engine: SyncEngine,
) : (Transaction) -> Int {
    override fun invoke(transaction: Transaction): Int {
        return engine.syncConnectionEntity.syncIndex++
    }
}
