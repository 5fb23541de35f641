package quarivia.sync

import org.jetbrains.exposed.sql.Transaction

internal class StoreSyncPosition(
    private val engine: SyncEngine,
    private val baseDirHash: String,
) : (Transaction) -> Unit {
    override fun invoke(transaction: Transaction) {
        engine.syncConnectionEntity.syncPosition = baseDirHash
    }
}
